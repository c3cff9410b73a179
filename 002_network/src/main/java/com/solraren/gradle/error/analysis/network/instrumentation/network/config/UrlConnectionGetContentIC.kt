package com.solraren.gradle.error.analysis.network.instrumentation.network.config

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig

/**
 * `URL.getContent()`
 */
class UrlConnectionGetContentIC : NetworkObjectInstrumentationConfig(
    owner = "java/net/URL",
    name = "getContent",
    descriptor = "()Ljava/lang/Object;",
    runtimeMethod = "getContent",
)
