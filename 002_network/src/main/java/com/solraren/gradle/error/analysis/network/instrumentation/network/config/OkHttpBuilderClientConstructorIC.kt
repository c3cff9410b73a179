package com.solraren.gradle.error.analysis.network.instrumentation.network.config

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig

/**
 * `new OkHttpClient.Builder(client)`, as `client.newBuilder()` does, whose new builder is handed to the runtime
 */
class OkHttpBuilderClientConstructorIC : NetworkObjectInstrumentationConfig(
    owner = "okhttp3/OkHttpClient\$Builder",
    name = NetworkObjectInstrumentationConfig.CONSTRUCTOR,
    descriptor = "(Lokhttp3/OkHttpClient;)V",
    runtimeMethod = "okHttpBuilder",
)
