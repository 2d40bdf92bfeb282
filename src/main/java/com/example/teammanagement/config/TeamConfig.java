/*
 * Builds one ForgeConfigSpec from a shared builder. Static fields initialise in textual order:
 * BUILDER first, then Common, which defines every value on it, then SPEC, built last so that it
 * holds them all.
 */
package com.example.teammanagement.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * COMMON config of the mod. Every switch defaults to on.
 */
public final class TeamConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Must stay between BUILDER and SPEC; built before Common, the spec would lack every value,
     * and Common cannot be built before the builder exists.
     */
    public static final Common COMMON = new Common(BUILDER);
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private TeamConfig() {}

    public static final class Common {
        public final ForgeConfigSpec.BooleanValue strongpointResponseEnabled;
        public final ForgeConfigSpec.BooleanValue strongpointLearningEnabled;
        public final ForgeConfigSpec.BooleanValue lookoutDirectiveEnabled;
        public final ForgeConfigSpec.BooleanValue downedEnabled;
        public final ForgeConfigSpec.BooleanValue perfEnabled;
        public final ForgeConfigSpec.BooleanValue perfAsyncExecutionEnabled;
        public final ForgeConfigSpec.BooleanValue perfAsyncUseQuantifiedExecutor;
        /** 0 leaves the count to the processor count. */
        public final ForgeConfigSpec.IntValue perfAsyncWorkerThreads;
        public final ForgeConfigSpec.IntValue perfAsyncQueueLimit;

        private Common(ForgeConfigSpec.Builder builder) {
            strongpointResponseEnabled = builder.define("strongpointResponseEnabled", true);
            strongpointLearningEnabled = builder.define("strongpointLearningEnabled", true);
            lookoutDirectiveEnabled = builder.define("lookoutDirectiveEnabled", true);
            downedEnabled = builder.define("downedEnabled", true);
            perfEnabled = builder.define("perfEnabled", true);
            perfAsyncExecutionEnabled = builder.define("perfAsyncExecutionEnabled", true);
            perfAsyncUseQuantifiedExecutor = builder.define("perfAsyncUseQuantifiedExecutor", true);
            // The spec holds the value within 0–64. With the default 0, resolveWorkerCount gives
            // half the processors: 8 processors give 4 workers, and 1 processor still gives 1.
            perfAsyncWorkerThreads = builder.defineInRange("perfAsyncWorkerThreads", 0, 0, 64);
            // Becomes the bounded queue size in LocalPerfTaskExecutor; once it is full, further
            // tasks run on the caller and count as fallback.
            perfAsyncQueueLimit = builder.defineInRange("perfAsyncQueueLimit", 64, 1, 4096);
        }

        /**
         * Reads the live config value on every call, so a config reload takes effect without a
         * restart.
         */
        public boolean isLookoutDirectiveEnabled() { return lookoutDirectiveEnabled.get(); }
    }
}
