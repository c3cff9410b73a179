package com.solraren.example

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.provider.ProviderInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome

/**
 * The sample app's build.gradle, which tests vary by replacing its lines.
 */
val SAMPLE_APP: String = File("sample-app/build.gradle").readText()

fun gradleRun(
    buildGradle: String = SAMPLE_APP,
    tasks: List<String> = emptyList(),
    properties: Map<String, String> = emptyMap(),
): GradleRun {
    val dir = Files.createTempDirectory("app").toFile()
    File(dir, "build.gradle").writeText(buildGradle)
    return GradleRun(dir, tasks, properties)
}

/**
 * The resource directories that AGP merges into the variant.
 */
fun GradleRun.mergedResourceDirs(variantName: String): List<File> {
    val all = variants.getValue(variantName).sources.res!!.all
    // AGP's merge task reads them once the tasks that produce them ran; AGP's own are not run here.
    (all as ProviderInternal<*>).producer.visitProducerTasks {
        (this as TaskInternal).state.setOutcome(TaskExecutionOutcome.EXECUTED)
    }
    return all.get().flatten().map { it.asFile }
}

/**
 * Runs the plugins' planned tasks and returns each file they wrote.
 */
fun GradleRun.runPluginTasks(): List<File> = pluginTasks().flatMap { execute(it) }

/**
 * Runs the sample app's telemetry task and checks the three versions stand where AGP merges.
 */
fun assertTelemetryWritten(taskName: String, variantName: String) {
    val run = gradleRun(tasks = listOf(taskName))
    val file = run.runPluginTasks().single()
    assertTrue(file.parentFile.parentFile in run.mergedResourceDirs(variantName))
    listOf(">8.10<", ">8.7.3<", ">4.12.0<").forEach { assertTrue(it, file.readText().contains(it)) }
}
