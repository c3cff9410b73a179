package com.solraren.gradle.error.analysis.network.instrumentation.network.config

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig

/**
 * `URL.getContent(Class[])`
 */
class UrlConnectionGetContentClassArrayIC : NetworkObjectInstrumentationConfig(
    owner = "java/net/URL",
    name = "getContent",
    descriptor = "([Ljava/lang/Class;)Ljava/lang/Object;",
    runtimeMethod = "getContent",
)
