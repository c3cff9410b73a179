package com.solraren.gradle.error.analysis.network.instrumentation.network.config

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig

/**
 * `URL.openStream()`
 */
class UrlConnectionOpenStreamIC : NetworkObjectInstrumentationConfig(
    owner = "java/net/URL",
    name = "openStream",
    descriptor = "()Ljava/io/InputStream;",
    runtimeMethod = "openStream",
)
