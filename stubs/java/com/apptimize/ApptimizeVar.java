/* Stand-in for the Apptimize SDK (stubs/): called members only; with no experiment service here every variable keeps its default. */
package com.apptimize;

public final class ApptimizeVar<T> {
    private final String mName;
    private final T mDefaultValue;

    private ApptimizeVar(String name, T defaultValue) {
        mName = name;
        mDefaultValue = defaultValue;
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<Boolean>(name, defaultValue);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, defaultValue);
    }

    /** Returns the default given at creation. */
    public T value() {
        return mDefaultValue;
    }

    @Override
    public String toString() {
        return mName + "=" + mDefaultValue;
    }
}
