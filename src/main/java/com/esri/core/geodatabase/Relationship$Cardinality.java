package com.esri.core.geodatabase;

public enum Relationship$Cardinality {
    ONE_TO_ONE("esriRelCardinalityOneToOne"),
    ONE_TO_MANY("esriRelCardinalityOneToMany"),
    MANY_TO_MANY("esriRelCardinalityManyToMany");
    
    String value;
    
    private Relationship$Cardinality(String value) {
        this.value = value;
    }
    
    /**
     * Maps a service string to its constant, e.g. "esriRelCardinalityOneToMany" gives ONE_TO_MANY.
     * The match is case-sensitive, and unknown or null input gives null.
     */
    public static Relationship$Cardinality get(String s) {
        Relationship$Cardinality cardinalities[] = values();
        int i = cardinalities.length;
        for (int j = 0; j < i; j++) {
            Relationship$Cardinality cardinality = cardinalities[j];
            if (cardinality.getValue().equals(s)) return cardinality;

        }
        return null;
    }
    
    public final String getValue() {
        return value;
    }
    
    public final String toString() {
        return (super.toString() + "(" + value + ")");
    }
}
