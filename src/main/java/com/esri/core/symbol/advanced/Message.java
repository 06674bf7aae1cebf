package com.esri.core.symbol.advanced;

import java.util.HashMap;
import java.util.Map;

/**
 * A message a message processor handles: a map of named properties, among them its id under
 * "_id".
 */
public class Message {

  public static final String ID_PROPERTY = "_id";

  private HashMap<String, Object> properties = new HashMap<String, Object>();

  public Message() {
  }

  /**
   * The message's id, the "_id" property as text; null when it has none.
   */
  public String getID() {
    Object id = properties.get(ID_PROPERTY);
    return id == null ? null : id.toString();
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  /**
   * Replaces all properties with the given ones; null leaves none.
   */
  public void setProperties(Map<String, Object> properties) {
    this.properties = new HashMap<String, Object>();
    if (properties != null) {
      this.properties.putAll(properties);
    }
  }

  @Override
  public String toString() {
    return "Message [properties=" + properties + "]";
  }

}
