package com.esri.core.geodatabase;

public enum Relationship$Role {
    ORIGIN("esriRelRoleOrigin"),
    DESTINATION("esriRelRoleDestination");
    
    String value;
    
    private Relationship$Role(String value) {
        this.value = value;
    }
    
    
    public final String getValue() {
        return value;
    }
    
    /**
     * Maps a service string to its constant, e.g. "esriRelRoleOrigin" gives ORIGIN. Unknown or
     * null input gives null.
     */
    public static Relationship$Role get(String s) {
        Relationship$Role roles[] = values();
        int i = roles.length;
        for (int j = 0; j < i; j++) {
            Relationship$Role role = roles[j];
            if (role.getValue().equals(s)) return role;

        }
        return null;
    }
    
    public final String toString() {
        return (super.toString() + "(" + value + ")");
    }
}
