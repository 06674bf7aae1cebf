package com.esri.core.tasks.query;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;

/**
 * One statistic a query computes over a field, under an output field name:
 * {"statisticType":"sum","onStatisticField":..,"outStatisticFieldName":..}.
 */
public class OutStatistics {

  /**
   * The statistics a query computes; the JSON names each in lower case.
   */
  public enum Type {
    COUNT, SUM, MIN, MAX, AVG, STDDEV, VAR;

    public String getValue() {
      return name().toLowerCase();
    }
  }

  private Type statisticType;
  private String onStatisticField;
  private String outStatisticFieldName;

  public OutStatistics(Type statisticType, String onStatisticField, String outStatisticFieldName) {
    this.statisticType = statisticType;
    this.onStatisticField = onStatisticField;
    this.outStatisticFieldName = outStatisticFieldName;
  }

  public Type getStatisticType() {
    return statisticType;
  }

  public String getOnStatisticField() {
    return onStatisticField;
  }

  public String getOutStatisticFieldName() {
    return outStatisticFieldName;
  }

  @SneakyThrows
  void toJson(JsonGenerator generator) {
    generator.writeStartObject();
    if (statisticType != null) {
      generator.writeStringField("statisticType", statisticType.getValue());
    }
    JsonUtils.writeNonEmptyStringField(generator, "onStatisticField", onStatisticField);
    JsonUtils.writeNonEmptyStringField(generator, "outStatisticFieldName", outStatisticFieldName);
    generator.writeEndObject();
  }

  @SneakyThrows
  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    toJson(generator);
    generator.close();
    return writer.toString();
  }

}
