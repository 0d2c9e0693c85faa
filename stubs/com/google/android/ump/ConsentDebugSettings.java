/* Stand-in for the Google UMP SDK, used for building and trying the plug-in here; the game ships the real SDK. */
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    public enum DebugGeography { DEBUG_GEOGRAPHY_EEA, DEBUG_GEOGRAPHY_NOT_EEA }

    /** Null when the region comes from the device's locale. */
    final DebugGeography debugGeography;

    private ConsentDebugSettings(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    public static class Builder {
        private DebugGeography debugGeography;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(DebugGeography debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        /** Here every device counts as a test device, so an id changes nothing. */
        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(debugGeography);
        }
    }
}
