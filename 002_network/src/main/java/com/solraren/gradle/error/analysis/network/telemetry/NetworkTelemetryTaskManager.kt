/*
 * Registers, for each application variant, a task that generates telemetry resource files, and
 * creates the extension that can switch this off. registerTask checks the project's extension,
 * uses an extra-property marker so each variant name is handled once per project, and registers
 * the task lazily. The task's output directory is added as a generated resource source of the
 * variant. Task configuration records the Gradle and AGP versions and an OkHttp version taken from
 * declared dependencies.
 */
package com.solraren.gradle.error.analysis.network.telemetry

import com.android.Version
import com.android.build.api.variant.ApplicationVariant
import com.solraren.gradle.error.analysis.network.telemetry.extension.NetworkTelemetryExtension
import com.solraren.gradle.error.analysis.crash.telemetry.tasks.CrashTelemetryResourceTask
import org.gradle.api.Project
import java.util.Locale

object NetworkTelemetryTaskManager {
    private const val TASK_NAME = "generateNetworkTelemetryResource"
    private const val TASK_GROUP = "solraren"
    private const val TASK_DESCRIPTION = "Generate the resource files for Solraren telemetry report"
    private const val NETWORK_TELEMETRY_EXTENSION_NAME = "NetworkTelemetryExtension"
    private const val TELEMETRY_MARKER_PREFIX = "com.solraren.telemetry.registered."

    fun registerTask(project: Project, variant: ApplicationVariant) {
        // For a variant named "debug", the task name becomes
        // "generateNetworkTelemetryResourceDebug".
        val variantNameCapitalized = variant.name.replaceFirstChar { it.titlecase(Locale.ROOT) }
        val taskName = "$TASK_NAME$variantNameCapitalized"
        // Read from this project, so each project keeps its own setting.
        val extension = project.extensions.findByType(NetworkTelemetryExtension::class.java)

        // A missing extension counts as enabled, so the task is registered even if createExtension
        // was never called.
        if (extension == null || extension.enabled) {
            val marker = "$TELEMETRY_MARKER_PREFIX${variant.name}"
            val extras = project.extensions.extraProperties

            // A repeat call for the same variant name returns here, so no second task with the
            // same name is registered.
            if (extras.has(marker)) return
            extras.set(marker, true)

            val taskProvider = project.tasks.register(taskName, CrashTelemetryResourceTask::class.java) {
                configureTelemetryResourceTask(this, project)
            }
            // If the variant has no res sources, the task is still registered but nothing consumes
            // its output.
            variant.sources.res?.addGeneratedSourceDirectory(taskProvider, CrashTelemetryResourceTask::resourcesDir)
        }
    }

    fun createExtension(project: Project) {
        project.extensions.create(NETWORK_TELEMETRY_EXTENSION_NAME, NetworkTelemetryExtension::class.java)
    }

    private fun configureTelemetryResourceTask(task: CrashTelemetryResourceTask, project: Project) {
        task.group = TASK_GROUP
        task.description = TASK_DESCRIPTION
        task.gradleVersion = project.gradle.gradleVersion
        task.agpVersion = Version.ANDROID_GRADLE_PLUGIN_VERSION
        task.okHttpVersion = resolveOkHttpVersion(project)
    }

    /**
     * Checks the declared dependencies of every configuration in iteration order and returns the
     * first okhttp3 entry that has a version. Entries without a version are skipped,
     * "logging-interceptor" fails the name check, and "unknown" is returned when nothing matches.
     */
    private fun resolveOkHttpVersion(project: Project): String {
        return project.configurations
            .flatMap { it.dependencies }
            .filter { it.group == "com.squareup.okhttp3" && it.name.contains("okhttp") }
            .mapNotNull { it.version }
            .firstOrNull()
            ?: "unknown"
    }
}
