package com.solraren.gradle.error.analysis.network.instrumentation.network.config

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig

/**
 * `URL.openConnection()`
 */
class UrlConnectionOpenConnectionIC : NetworkObjectInstrumentationConfig(
    owner = "java/net/URL",
    name = "openConnection",
    descriptor = "()Ljava/net/URLConnection;",
    runtimeMethod = "openConnection",
)
