package com.quadara.yogrt.commons.constant;

public enum Gender {
    MALE, FEMALE;

    /**
     * Case-insensitive, so Facebook's "male" gives MALE; null when nothing matches.
     */
    public static Gender toGender(String gender) {
        for (Gender value : values()) {
            // equalsIgnoreCase(null) is false, so null input gives null.
            if (value.name().equalsIgnoreCase(gender)) {
                return value;
            }
        }
        return null;
    }
}
