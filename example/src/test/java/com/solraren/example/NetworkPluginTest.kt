/*
 * Tests a Gradle plugin on copies of the sample Android app's build script. Each test builds a
 * project through gradleRun with a changed script or changed project properties. It then inspects
 * the configured project: its extensions, its task names and which variants received visitor
 * factories. instrumented() is the shared measure of the instrumentation switch.
 */
package com.solraren.example

import com.android.build.api.dsl.ApplicationExtension
import com.solraren.gradle.error.analysis.network.ErrorAnalysisNetworkExtension
import com.solraren.gradle.error.analysis.network.telemetry.extension.NetworkTelemetryExtension
import org.gradle.api.plugins.ExtensionAware
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class NetworkPluginTest {
    /**
     * A variant counts as instrumented when it has at least one visitor factory. Sorting the names
     * makes the list comparisons below independent of the map's order.
     */
    private fun instrumented(run: GradleRun) = run.variants.keys.sorted().filter { run.visitorFactories(it).isNotEmpty() }

    @Test
    fun `apply adds the block to every build type and flavor, and nothing without AGP first`() {
        val run = gradleRun()
        val android = run.project.extensions.getByType(ApplicationExtension::class.java)
        (android.buildTypes + android.productFlavors).forEach {
            assertTrue(it.name, (it as ExtensionAware).extensions.getByName("errorAnalysisNetwork") is ErrorAnalysisNetworkExtension)
        }
        assertTrue(run.project.extensions.getByName("NetworkTelemetryExtension") is NetworkTelemetryExtension)

        // Here the network plugin is applied before the Android plugin, and the checks below
        // expect it to add neither the extension nor any telemetry task.
        val late = gradleRun("apply plugin: 'com.solraren.error-analysis.network'\napply plugin: 'com.android.application'\n" +
            "android { namespace 'com.example.late'\ncompileSdk 34 }\n")
        assertNull(late.project.extensions.findByName("NetworkTelemetryExtension"))
        assertEquals(emptyList<String>(), late.project.tasks.names.filter { it.startsWith("generateNetworkTelemetry") })
    }

    @Test
    fun `network telemetry writes the versions where AGP merges, and enabled false registers none`() {
        // This runs the paidDebug telemetry task and checks that the written file lies in a
        // directory AGP merges and that it holds the three expected versions.
        assertTelemetryWritten("generateNetworkTelemetryResourcePaidDebug", "paidDebug")

        val disabled = gradleRun(SAMPLE_APP + "\nNetworkTelemetryExtension { enabled = false }\n")
        assertEquals(emptyList<String>(), disabled.project.tasks.names.filter { it.startsWith("generateNetworkTelemetry") })
    }

    @Test
    fun `the switch takes the property, then the build type, then the first flavor, else on`() {
        // release sets true and paid sets false: the build type wins; debug sets nothing.
        assertEquals(listOf("freeDebug", "freeRelease", "paidRelease"), instrumented(gradleRun()))
        val property = "errorAnalysisNetworkInstrumentationEnabled"
        // The property overrides the build script, so with "false" even the variants it would
        // switch on stay off.
        assertEquals(emptyList<String>(), instrumented(gradleRun(properties = mapOf(property to "false"))))
        // With "true", all four variants are instrumented, including paidDebug, which its flavor
        // would otherwise switch off.
        assertEquals(4, instrumented(gradleRun(properties = mapOf(property to "true"))).size)
        val releaseOff = SAMPLE_APP.replace("instrumentationEnabled = true", "instrumentationEnabled = false")
        // With release off, both release variants drop out. paidDebug stays off through its
        // flavor, and only freeDebug keeps the default.
        assertEquals(listOf("freeDebug"), instrumented(gradleRun(releaseOff)))
        // Without a release setting, freeRelease falls back to the default of on, while
        // paidRelease takes the paid flavor's false.
        assertEquals(listOf("freeDebug", "freeRelease"), instrumented(gradleRun(SAMPLE_APP.replace("instrumentationEnabled = true", ""))))

        try {
            gradleRun(properties = mapOf(property to "yes"))
            fail("'yes' should fail the configuration")
        } catch (e: Exception) {
            // Gradle wraps the configuration error, so the messages of the whole cause chain are
            // joined before the search.
            val messages = generateSequence<Throwable>(e) { it.cause }.joinToString { it.message.orEmpty() }
            assertTrue(messages, messages.contains("Could not get unknown value 'yes'"))
        }
    }

    @Test
    fun `OkHttp 3 turns instrumentation off for the project and OkHttp 4 keeps it`() {
        assertEquals(emptyList<String>(), instrumented(gradleRun(SAMPLE_APP.replace("okhttp:4.12.0", "okhttp:3.14.9"))))
        // OkHttp 4.4.1 gives the same three variants as the sample's 4.12.0.
        assertEquals(3, instrumented(gradleRun(SAMPLE_APP.replace("okhttp:4.12.0", "okhttp:4.4.1"))).size)
    }
}
