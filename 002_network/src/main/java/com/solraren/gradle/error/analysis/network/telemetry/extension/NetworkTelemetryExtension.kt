package com.solraren.gradle.error.analysis.network.telemetry.extension

/**
 * The project extension `NetworkTelemetryExtension`. With `enabled = false` no network telemetry
 * resource task is registered.
 */
open class NetworkTelemetryExtension {
    var enabled: Boolean = true
}
