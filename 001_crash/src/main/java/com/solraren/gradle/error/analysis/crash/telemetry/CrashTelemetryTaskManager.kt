/*
 * Registers one telemetry resource-generation task per build variant and creates the extension
 * that can turn it off. registerTask builds the task name from the capitalized variant, returns
 * null when the extension is disabled, and otherwise caches the TaskProvider in the caller's map.
 * The task is configured lazily inside register, receiving group, description, Gradle, AGP and
 * OkHttp versions and its output directory under the build directory.
 */
package com.solraren.gradle.error.analysis.crash.telemetry

import com.android.Version
import com.solraren.gradle.error.analysis.crash.telemetry.extension.CrashTelemetryExtension
import com.solraren.gradle.error.analysis.crash.telemetry.tasks.CrashTelemetryResourceTask
import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.TaskProvider
import java.util.Locale

object CrashTelemetryTaskManager {
    private const val TASK_NAME = "generateCrashTelemetryResource"
    private const val TASK_GROUP = "solraren"
    private const val TASK_DESCRIPTION = "Generate the resource files for Solraren telemetry report"
    private const val CRASH_TELEMETRY_EXTENSION_NAME = "CrashTelemetryExtension"
    private const val RESOURCE_GENERATED_DIR = "generated/solraren/telemetry/res/"

    fun registerTask(
        project: Project,
        variantName: String,
        taskProviders: MutableMap<String, TaskProvider<CrashTelemetryResourceTask>>,
    ): TaskProvider<CrashTelemetryResourceTask>? {
        // Only the first character is title-cased, so "release" gives
        // "generateCrashTelemetryResourceRelease"; an empty variant leaves the bare task name.
        val capitalizedName =
            if (variantName.isNotEmpty()) {
                variantName[0].titlecase(Locale.ROOT) + variantName.substring(1)
            } else {
                variantName
            }
        val telemetryResourceTaskName = "$TASK_NAME$capitalizedName"

        // When no extension is registered, findByType yields null, which is not false, so the task
        // is still registered.
        if (project.extensions.findByType(CrashTelemetryExtension::class.java)?.enabled == false) return null

        // Keyed by the raw variant name, so a repeated call for the same variant returns the
        // cached provider without registering a second task.
        return taskProviders.getOrPut(variantName) {
            val resourceDirectory = project.objects.directoryProperty()
            resourceDirectory
                .set(
                    project.layout.buildDirectory.dir("$RESOURCE_GENERATED_DIR/$variantName"),
                )
            project.tasks
                .register(
                    telemetryResourceTaskName,
                    CrashTelemetryResourceTask::class.java,
                ) {
                    configureTelemetryResourceTask(this, project, resourceDirectory)
                }
        }
    }

    fun createExtension(project: Project) {
        project.extensions.create(CRASH_TELEMETRY_EXTENSION_NAME, CrashTelemetryExtension::class.java)
    }

    internal fun configureTelemetryResourceTask(
        task: CrashTelemetryResourceTask,
        project: Project,
        resourceDirectory: DirectoryProperty,
    ) {
        task.group = TASK_GROUP
        task.description = TASK_DESCRIPTION
        task.gradleVersion = project.gradle.gradleVersion
        task.agpVersion = Version.ANDROID_GRADLE_PLUGIN_VERSION
        task.okHttpVersion = resolveOkHttpVersion(project)
        task.resourcesDir.set(resourceDirectory)
    }

    /**
     * Looks only at declared dependencies across all configurations; the first okhttp3 artifact
     * with a non-null version wins, otherwise "unknown".
     */
    private fun resolveOkHttpVersion(project: Project): String =
        project.configurations
            .flatMap { configuration ->
                configuration.dependencies.filter { dependency ->
                    dependency.group == "com.squareup.okhttp3" && dependency.name.contains("okhttp")
                }
            }.mapNotNull { it.version }
            .firstOrNull() ?: "unknown"
}
