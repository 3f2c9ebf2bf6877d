/*
 * Stand-in for the UNAD ad SDK's configuration: the settings that the plugin gives at initialize.
 */
package com.unad.sdk.dto;

public class UNADConfig {
    private final boolean useTextureView;
    private final boolean supportMultiProcess;
    private final boolean allowShowNotify;
    private final int[] directDownloadNetworkType;
    private final boolean personalRecommendDisabled;
    private final boolean debug;

    private UNADConfig(Builder builder) {
        useTextureView = builder.useTextureView;
        supportMultiProcess = builder.supportMultiProcess;
        allowShowNotify = builder.allowShowNotify;
        directDownloadNetworkType = builder.directDownloadNetworkType;
        personalRecommendDisabled = builder.personalRecommendDisabled;
        debug = builder.debug;
    }

    public static class Builder {
        private boolean useTextureView;
        private boolean supportMultiProcess;
        private boolean allowShowNotify;
        private int[] directDownloadNetworkType;
        private boolean personalRecommendDisabled;
        private boolean debug;

        public Builder useTextureView(boolean use) {
            useTextureView = use;
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            supportMultiProcess = support;
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            allowShowNotify = allow;
            return this;
        }

        public Builder directDownloadNetworkType(int... networkTypes) {
            directDownloadNetworkType = networkTypes;
            return this;
        }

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
