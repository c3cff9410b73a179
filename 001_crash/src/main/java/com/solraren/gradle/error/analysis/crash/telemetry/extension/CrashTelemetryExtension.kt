package com.solraren.gradle.error.analysis.crash.telemetry.extension

/**
 * The project extension `CrashTelemetryExtension`. With `enabled = false` no crash telemetry
 * resource task is registered.
 */
open class CrashTelemetryExtension {
    var enabled: Boolean = true
}
