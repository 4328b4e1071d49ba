package com.prilano.talkingkote.push;

/**
 * Lists push types whose text values match their constant names.
 */
public enum PushType {
    UNKNOWN("UNKNOWN"),
    OPEN_APP("OPEN_APP"),
    SHOW_STORY("SHOW_STORY");

    public static final String UNKNOWN_PUSH_TYPE_VALUE = "UNKNOWN";
    private String mValue;

    PushType(String value) {
        mValue = value;
    }

    /**
     * Matching ignores case. An unrecognised value throws instead of mapping to UNKNOWN, and a
     * null value throws a NullPointerException.
     */
    public static PushType fromString(String value) {
        PushType[] types = values();
        for (PushType type : types) {
            if (value.equalsIgnoreCase(type.mValue)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown value " + value);
    }
}
