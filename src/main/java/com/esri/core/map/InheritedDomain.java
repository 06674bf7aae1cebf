package com.esri.core.map;

/**
 * In a feature type, a field whose domain is the field's own domain.
 */
public class InheritedDomain extends Domain {

  private static final long serialVersionUID = 1L;

  static final String TYPE = "inherited";

  public InheritedDomain(String name) {
    super(name);
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public String toString() {
    return "InheritedDomain [name=" + name + "]";
  }

}
