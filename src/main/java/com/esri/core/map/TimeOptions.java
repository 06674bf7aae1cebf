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

  /**
   * Units of the time offset, in the service's "esriTimeUnits..." names.
   */
  public enum Units {
    MILLISECONDS("esriTimeUnitsMilliseconds"), SECONDS("esriTimeUnitsSeconds"), MINUTES("esriTimeUnitsMinutes"),
    HOURS("esriTimeUnitsHours"), DAYS("esriTimeUnitsDays"), WEEKS("esriTimeUnitsWeeks"),
    MONTHS("esriTimeUnitsMonths"), YEARS("esriTimeUnitsYears"), DECADES("esriTimeUnitsDecades"),
    CENTURIES("esriTimeUnitsCenturies");

    private final String value;

    Units(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  private boolean useTime = true;
  private boolean timeDataCumulative;
  private int timeOffset;
  private Units timeOffsetUnits;

  public TimeOptions() {
  }

  public TimeOptions(boolean useTime, boolean timeDataCumulative, int timeOffset, Units timeOffsetUnits) {
    this.useTime = useTime;
    this.timeDataCumulative = timeDataCumulative;
    this.timeOffset = timeOffset;
    this.timeOffsetUnits = timeOffsetUnits;
  }

  public boolean isUseTime() {
    return useTime;
  }

  public void setUseTime(boolean useTime) {
    this.useTime = useTime;
  }

  public boolean isTimeDataCumulative() {
    return timeDataCumulative;
  }

  public void setTimeDataCumulative(boolean timeDataCumulative) {
    this.timeDataCumulative = timeDataCumulative;
  }

  public int getTimeOffset() {
    return timeOffset;
  }

  public void setTimeOffset(int timeOffset) {
    this.timeOffset = timeOffset;
  }

  public Units getTimeOffsetUnits() {
    return timeOffsetUnits;
  }

  public void setTimeOffsetUnits(Units timeOffsetUnits) {
    this.timeOffsetUnits = timeOffsetUnits;
  }

  /**
   * {"useTime":..,"timeDataCumulative":..,"timeOffset":..,"timeOffsetUnits":..}; the units are left
   * out when none are set.
   */
  @SneakyThrows

  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    generator.writeStartObject();
    generator.writeBooleanField("useTime", useTime);
    generator.writeBooleanField("timeDataCumulative", timeDataCumulative);
    generator.writeNumberField("timeOffset", timeOffset);
    if (timeOffsetUnits != null) {
      generator.writeStringField("timeOffsetUnits", timeOffsetUnits.getValue());
    }
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

}
