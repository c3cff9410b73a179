package com.solraren.gradle.error.analysis.network.instrumentation.network.config

import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig

/**
 * `new OkHttpClient.Builder()`, whose new builder is handed to the runtime
 */
class OkHttpBuilderIC : NetworkObjectInstrumentationConfig(
    owner = "okhttp3/OkHttpClient\$Builder",
    name = NetworkObjectInstrumentationConfig.CONSTRUCTOR,
    descriptor = "()V",
    runtimeMethod = "okHttpBuilder",
)
