/*
 * Tests the plugin's mapping-file upload against a local UploadStubServer. The stub stores each
 * upload in a temporary folder, named after its mapping id. JUnit makes a new instance for each
 * test, so each test has its own server and its own empty store, and stop() closes the server
 * afterwards. app() points the sample script at the stub and applies text replacements. assemble()
 * plants a mapping file and then runs the plugin's planned tasks.
 */
package com.solraren.example

import com.solraren.stubs.upload.UploadStubServer
import java.io.File
import java.nio.file.Files
import org.gradle.api.GradleException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class UploadTest {
    private val store: File = Files.createTempDirectory("store").toFile()
    private val server = UploadStubServer(0, "sample-key", store)

    @After
    fun stop() = server.close()

    /**
     * Every replaced text must occur in the script. If the sample script changes, the test then
     * fails at once instead of silently checking an unchanged build.
     */
    private fun app(vararg replacements: Pair<String, String>) =
        replacements.fold(SAMPLE_APP.replace("http://127.0.0.1:8765/v1/mappings", server.url)) { text, (old, new) ->
            assertTrue(old, old in text)
            text.replace(old, new)
        }

    /**
     * Runs assembleFreeRelease with a mapping file where R8 writes it, and returns that file.
     */
    private fun assemble(buildGradle: String, properties: Map<String, String> = emptyMap()): Pair<GradleRun, File> {
        val run = gradleRun(buildGradle, listOf("assembleFreeRelease"), properties)
        val mapping = File(run.project.layout.buildDirectory.get().asFile, "outputs/mapping/freeRelease/mapping.txt")
        mapping.parentFile.mkdirs()
        // R8 does not run here, so a one-line mapping stands in at R8's output path for
        // freeRelease.
        mapping.writeText("com.example.sample.Main -> a:\n")
        run.runPluginTasks()
        return run to mapping
    }

    @Test
    fun `a minified variant with the flag true uploads its mapping file under the injected id`() {
        val (run, mapping) = assemble(app())
        val injected = File(run.project.layout.buildDirectory.get().asFile,
            "generated/res/injectSolrarenMappingIdFreeRelease/values/solraren_mapping_id.xml").readText()
        // single() requires exactly one upload. The stub names the stored file after the mapping
        // id it received.
        val stored = store.listFiles()!!.single()
        // The id written into the generated string resource must equal the id the upload used.
        assertTrue(injected.contains(">${stored.name}</string>"))
        assertEquals(mapping.readText(), stored.readText())
    }

    @Test
    fun `nothing is sent when the flag or the project property says no, and wrong credentials fail`() {
        assemble(app("mappingFileUploadEnabled = true" to ""))
        assemble(app("mappingFileUploadEnabled = true" to "mappingFileUploadEnabled = false"))
        assemble(app(), mapOf("errorAnalysisCrashMappingFileUploadEnabled" to "false"))
        // An unrecognised value such as "yes" must not fail the build here, and it must not upload
        // anything either.
        assemble(app(), mapOf("errorAnalysisCrashMappingFileUploadEnabled" to "yes"))
        // None of the four runs above may have stored a file.
        assertEquals(0, store.listFiles()!!.size)

        try {
            assemble(app("apiKey = 'sample-key'" to "apiKey = 'wrong'"))
            fail("the upload should fail")
        } catch (e: GradleException) {
            // The stub answers 401 for a key other than sample-key, and the plugin must turn that
            // into a GradleException that names the status.
            assertTrue(e.message, e.message!!.contains("HTTP 401"))
        }
    }

    @Test
    fun `assemble and bundle are finalized by the upload, except when tasks is requested`() {
        val run = gradleRun(app(), listOf("assembleFreeRelease"))
        listOf("assembleFreeRelease", "bundleFreeRelease").forEach { name ->
            val task = run.project.tasks.getByName(name)
            assertEquals(setOf("uploadSolrarenMappingFileFreeRelease"), task.finalizedBy.getDependencies(task).map { it.name }.toSet())
        }
        // Only freeRelease gets an upload task here; freeDebug has none.
        assertNull(run.project.tasks.findByName("uploadSolrarenMappingFileFreeDebug"))

        // When only the "tasks" listing is requested, assemble must not be finalized by any upload
        // task.
        val listing = gradleRun(app(), listOf("tasks"))
        val assemble = listing.project.tasks.getByName("assembleFreeRelease")
        assertFalse(assemble.finalizedBy.getDependencies(assemble).any { it.name.startsWith("upload") })
    }
}
