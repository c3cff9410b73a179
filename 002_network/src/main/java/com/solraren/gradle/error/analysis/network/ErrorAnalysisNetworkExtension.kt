package com.solraren.gradle.error.analysis.network

import java.util.Optional

/**
 * The `errorAnalysisNetwork { }` block that the plugin adds to every build type and product flavor.
 */
open class ErrorAnalysisNetworkExtension {
    /**
     * Set in build.gradle with a plain boolean. Unset stays null.
     */
    var instrumentationEnabled: Boolean? = null

    /**
     * The value as InstrumentationFlagState reads it: empty when unset.
     */
    val isInstrumentationEnabled: Optional<Boolean>
        get() = Optional.ofNullable(instrumentationEnabled)
}
