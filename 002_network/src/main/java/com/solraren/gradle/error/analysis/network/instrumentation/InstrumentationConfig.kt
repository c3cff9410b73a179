package com.solraren.gradle.error.analysis.network.instrumentation

import com.android.build.api.instrumentation.ClassContext
import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig

/**
 * What the visitor of one class rewrites: the class being visited and the call sites to match.
 */
class InstrumentationConfig(
    val classContext: ClassContext,
    val networkObjectConfigs: List<NetworkObjectInstrumentationConfig>,
) {
    fun configFor(owner: String, name: String, descriptor: String): NetworkObjectInstrumentationConfig? =
        networkObjectConfigs.firstOrNull { it.matches(owner, name, descriptor) }
}
