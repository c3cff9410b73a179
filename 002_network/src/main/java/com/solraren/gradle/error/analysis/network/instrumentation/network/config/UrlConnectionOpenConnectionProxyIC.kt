package com.solraren.gradle.error.analysis.network.instrumentation.network.config

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig

/**
 * `URL.openConnection(Proxy)`
 */
class UrlConnectionOpenConnectionProxyIC : NetworkObjectInstrumentationConfig(
    owner = "java/net/URL",
    name = "openConnection",
    descriptor = "(Ljava/net/Proxy;)Ljava/net/URLConnection;",
    runtimeMethod = "openConnection",
)
