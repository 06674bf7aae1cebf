/*
 * Holds a numeric range domain read from a JSON "range" array of two numbers, minimum then
 * maximum. writeMembers writes the base domain's members and then the range in that same order.
 * equals and hashCode add both bounds to the base domain's checks.
 */
package com.esri.core.map;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A domain of the values from a minimum to a maximum, both included.
 */
public class RangeDomain extends Domain {

  private static final long serialVersionUID = 1L;

  static final String TYPE = "range";

  private double minValue;
  private double maxValue;

  /**
   * From the JSON "range": [min, max].
   */
  RangeDomain(String name, JsonNode rangeNode) {
    super(name);
    // With a missing, non-array or one-element range, both bounds stay 0.
    if (rangeNode != null && rangeNode.isArray() && rangeNode.size() >= 2) {
      minValue = rangeNode.get(0).getValueAsDouble();
      maxValue = rangeNode.get(1).getValueAsDouble();
    }
  }

  public double getMinValue() {
    return minValue;
  }

  public double getMaxValue() {
    return maxValue;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  void writeMembers(JsonGenerator generator) throws IOException {
    super.writeMembers(generator);
    generator.writeArrayFieldStart("range");
    generator.writeNumber(minValue);
    generator.writeNumber(maxValue);
    generator.writeEndArray();
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
      return false;
    }
    RangeDomain other = (RangeDomain) obj;
    // Double.compare counts NaN as equal to NaN and tells 0.0 from -0.0, so this agrees with the
    // bit-based hashCode below.
    return Double.compare(minValue, other.minValue) == 0 && Double.compare(maxValue, other.maxValue) == 0;
  }

  @Override
  public int hashCode() {
    // The bound bits are mixed and then folded to an int by XOR-ing the high and low halves.
    long bits = Double.doubleToLongBits(minValue) * 31 + Double.doubleToLongBits(maxValue);
    return 31 * super.hashCode() + (int) (bits ^ (bits >>> 32));
  }

  @Override
  public String toString() {
    return "RangeDomain [name=" + name + ", minValue=" + minValue + ", maxValue=" + maxValue + "]";
  }

}
