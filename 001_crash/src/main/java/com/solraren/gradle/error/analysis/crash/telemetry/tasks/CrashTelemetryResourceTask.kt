package com.solraren.gradle.error.analysis.crash.telemetry.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

public open class CrashTelemetryResourceTask : DefaultTask() {
    public companion object {
        private const val TELEMETRY_RESOURCE_FILE = "values/solraren_telemetry_resources.xml"
    }

    @get:OutputDirectory
    public val resourcesDir: DirectoryProperty = project.objects.directoryProperty()

    /**
     * Not tracked for up-to-date checks. Only resourcesDir is declared as the task output. It
     * follows resourcesDir as it stands when the task runs, so the file lands where AGP merges.
     */
    @get:Internal
    public val resourcesFile: RegularFileProperty =
        project.objects.fileProperty().convention(resourcesDir.file(TELEMETRY_RESOURCE_FILE))

    @Input
    public lateinit var gradleVersion: String

    @Input
    public lateinit var agpVersion: String

    @Input
    public lateinit var okHttpVersion: String

    @TaskAction
    @Suppress("unused")
    public fun generateResourceFile() {
        // If any version was never assigned, nothing is written. Reading an unset lateinit
        // property would throw UninitializedPropertyAccessException.
        if (this::gradleVersion.isInitialized && this::agpVersion.isInitialized && this::okHttpVersion.isInitialized) {
            CrashTelemetryResourceWriter.createTelemetryResourceFile(
                resourcesFile,
                gradleVersion,
                agpVersion,
                okHttpVersion
            )
        }
    }
}
