package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * The values a field may take: a list of coded values, a range, or the domain of the field itself
 * (inherited, in a feature type).
 */
public abstract class Domain implements Serializable {

  private static final long serialVersionUID = 1L;

  String name;

  Domain(String name) {
    this.name = name;
  }

  /**
   * The domain's "type" in JSON.
   */
  public abstract String getType();

  /**
   * Writes the domain's members, "type" and "name" first; subclasses add theirs after these.
   */
  void writeMembers(JsonGenerator generator) throws IOException {
    generator.writeStringField("type", getType());
    JsonUtils.writeNonEmptyStringField(generator, "name", name);
  }

  @SneakyThrows

  public String toJson() {
    StringWriter writer = new StringWriter();
    JsonGenerator generator = JsonUtils.createGenerator(writer);
    generator.writeStartObject();
    writeMembers(generator);
    generator.writeEndObject();
    generator.close();
    return writer.toString();
  }

  /**
   * Reads a domain from its JSON object ({"type":"codedValue"|"range"|"inherited",...}); a JSON
   * null or an unknown type gives null. The parser is left on the object's last token.
   */
  @SneakyThrows

  public static Domain fromJson(JsonParser parser) {
    JsonNode node = JsonUtils.readTree(parser);
    if (node == null || !node.isObject()) {
      return null;
    }
    String type = JsonUtils.getStringOrNull(node, "type");
    String name = JsonUtils.getStringOrNull(node, "name");
    if (CodedValueDomain.TYPE.equals(type)) {
      return new CodedValueDomain(name, node.get("codedValues"));
    } else if (RangeDomain.TYPE.equals(type)) {
      return new RangeDomain(name, node.get("range"));
    } else if (InheritedDomain.TYPE.equals(type)) {
      return new InheritedDomain(name);
    }
    return null;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Domain other = (Domain) obj;
    return name == null ? other.name == null : name.equals(other.name);
  }

  @Override
  public int hashCode() {
    return 31 * getClass().hashCode() + (name == null ? 0 : name.hashCode());
  }

}
