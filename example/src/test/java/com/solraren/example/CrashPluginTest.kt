/*
 * JUnit tests that evaluate a sample app through gradleRun and check what the crash plugin adds.
 * They cover its DSL block on each build type and flavor, the mapping id file written per variant
 * and where it lands, and the telemetry task with its enabled switch. A project without the
 * Android application plugin must get neither the telemetry extension nor any task in the plugin's
 * group.
 */
package com.solraren.example

import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashExtension
import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashPlugin
import com.solraren.gradle.error.analysis.crash.telemetry.extension.CrashTelemetryExtension
import org.gradle.api.plugins.ExtensionAware
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashPluginTest {
    @Test
    fun `apply adds the block to every build type and flavor, and nothing without AGP`() {
        val run = gradleRun()
        val android = run.project.extensions.getByName("android") as com.android.build.api.dsl.ApplicationExtension
        (android.buildTypes + android.productFlavors).forEach {
            assertTrue(it.name, (it as ExtensionAware).extensions.getByName("errorAnalysisCrash") is ErrorAnalysisCrashExtension)
        }
        assertTrue(run.project.extensions.getByName("CrashTelemetryExtension") is CrashTelemetryExtension)

        // A build script that applies only the crash plugin and no Android application plugin.
        val plain = gradleRun("apply plugin: 'com.solraren.error-analysis.crash'\n")
        assertNull(plain.project.extensions.findByName("CrashTelemetryExtension"))
        assertTrue(plain.project.tasks.none { it.group == ErrorAnalysisCrashPlugin.TASK_GROUP_NAME })
    }

    @Test
    fun `mapping id is a UUID for a minified variant and empty otherwise, where AGP merges`() {
        val run = gradleRun(tasks = listOf("assembleFreeRelease", "assembleFreeDebug"))
        // Runs each inject task once. single() requires exactly one written file per task.
        val written = run.pluginTasks().filter { it.name.startsWith("injectSolrarenMappingId") }.associate { it.name to run.execute(it).single() }
        val release = written.getValue("injectSolrarenMappingIdFreeRelease")
        val debug = written.getValue("injectSolrarenMappingIdFreeDebug")
        // The minified variant's string text must be lowercase hex in the 8-4-4-4-12 layout.
        assertTrue(Regex(">[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}</string>").containsMatchIn(release.readText()))
        // The debug variant's string must be empty, either self-closed or with no text between the
        // tags.
        assertTrue(debug.readText().contains(Regex("""name="solraren_mapping_id"[^>]*(/>|></string>)""")))
        // The values file sits two levels below a resource folder, so its grandparent must be one
        // of the folders the variant merges.
        assertTrue(release.parentFile.parentFile in run.mergedResourceDirs("freeRelease"))
        assertTrue(debug.parentFile.parentFile in run.mergedResourceDirs("freeDebug"))
    }

    @Test
    fun `crash telemetry writes the versions where AGP merges, and enabled false registers none`() {
        assertTelemetryWritten("generateCrashTelemetryResourceFreeRelease", "freeRelease")

        // Without the OkHttp dependency the telemetry task must write unknown as the version.
        val noOkHttp = gradleRun(SAMPLE_APP.replace("implementation 'com.squareup.okhttp3:okhttp:4.12.0'", ""),
            tasks = listOf("generateCrashTelemetryResourceFreeRelease"))
        assertTrue(noOkHttp.runPluginTasks().single().readText().contains(">unknown<"))

        // enabled = false must keep every telemetry resource task from being registered.
        val disabled = gradleRun(SAMPLE_APP + "\nCrashTelemetryExtension { enabled = false }\n")
        assertEquals(emptyList<String>(), disabled.project.tasks.names.filter { it.startsWith("generateCrashTelemetryResource") })
    }
}
