package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;

/**
 * How a map service draws one layer's time: whether it uses time at all, whether data before the
 * extent is drawn too, and an offset to shift the layer's time by.
 */
public class TimeOptions {

  private boolean useTime = true;
  private boolean timeDataCumulative;
  private int timeOffset;

  public TimeOptions() {
  }

  /**
   * {"useTime":..,"timeDataCumulative":..,"timeOffset":..}.
   */
  @SneakyThrows

  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    generator.writeStartObject();
    generator.writeBooleanField("useTime", useTime);
    generator.writeBooleanField("timeDataCumulative", timeDataCumulative);
    generator.writeNumberField("timeOffset", timeOffset);
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

}
