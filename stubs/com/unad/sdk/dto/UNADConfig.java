/*
 * Stand-in for the UNAD ad SDK's configuration: the settings that the plugin gives at initialize.
 */
package com.unad.sdk.dto;

public class UNADConfig {
    private final boolean personalRecommendDisabled;
    private final boolean debug;

    private UNADConfig(Builder builder) {
        personalRecommendDisabled = builder.personalRecommendDisabled;
        debug = builder.debug;
    }

    public static class Builder {
        private boolean personalRecommendDisabled;
        private boolean debug;

        public Builder disablePersonalRecommand(boolean disabled) {
            personalRecommendDisabled = disabled;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public UNADConfig build() {
            return new UNADConfig(this);
        }
    }
}
