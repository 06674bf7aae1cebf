/*
 * Holds a domain made of a list of codes, each with a display name, built from the "codedValues"
 * array of a domain's JSON. Domain.fromJson picks this class by its type text and passes that
 * array to the constructor. writeMembers adds the codes after the base members so that
 * Domain.toJson writes them back out.
 */
package com.esri.core.map;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A domain of coded values: each code (kept as text) has a name to show.
 */
public class CodedValueDomain extends Domain {

  private static final long serialVersionUID = 1L;

  static final String TYPE = "codedValue";

  /**
   * Insertion order is the array's order. A repeated code keeps its first position but takes the
   * later name.
   */
  private final LinkedHashMap<String, String> codedValues = new LinkedHashMap<String, String>();

  CodedValueDomain(String name, JsonNode codedValuesNode) {
    super(name);
    if (codedValuesNode != null && codedValuesNode.isArray()) {
      Iterator<JsonNode> it = codedValuesNode.getElements();
      while (it.hasNext()) {
        JsonNode entry = it.next();
        JsonNode code = entry.get("code");
        JsonNode codeName = entry.get("name");
        // Codes are stored as text, so a numeric code 3 becomes the key "3". An entry with no code
        // or a null code is stored under a null key.
        codedValues.put(code == null || code.isNull() ? null : code.getValueAsText(),
            codeName == null || codeName.isNull() ? null : codeName.getValueAsText());
      }
    }
  }

  /**
   * Returns a copy of the codes and their names, in the domain's order.
   */
  public Map<String, String> getCodedValues() {
    return new LinkedHashMap<String, String>(codedValues);
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  void writeMembers(JsonGenerator generator) throws IOException {
    super.writeMembers(generator);
    // Codes are written back as strings, so a domain read with code 3 writes "code":"3".
    generator.writeArrayFieldStart("codedValues");
    for (Map.Entry<String, String> entry : codedValues.entrySet()) {
      generator.writeStartObject();
      generator.writeStringField("name", entry.getValue());
      generator.writeStringField("code", entry.getKey());
      generator.writeEndObject();
    }
    generator.writeEndArray();
  }

  @Override
  public boolean equals(Object obj) {
    // The cast cannot fail. super.equals has already required obj to be of this exact class.
    return super.equals(obj) && codedValues.equals(((CodedValueDomain) obj).codedValues);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + codedValues.hashCode();
  }

  @Override
  public String toString() {
    return "CodedValueDomain [name=" + name + ", codedValues=" + codedValues + "]";
  }

}
