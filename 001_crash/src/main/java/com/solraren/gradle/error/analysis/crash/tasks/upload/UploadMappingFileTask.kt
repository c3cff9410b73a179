/*
 * For one variant, this task reads the mapping id back from the values file the inject step wrote.
 * It then POSTs the mapping file's raw bytes to the configured URL, with the id and variant name
 * as query parameters and the API key as a bearer token. Checks run in a fixed order. A disabled
 * upload returns with a warning before any file is touched. Then a blank id, an absent mapping
 * file and absent credentials each fail the build with GradleException. A response outside 2xx
 * also fails the build and carries the server's body.
 */
package com.solraren.gradle.error.analysis.crash.tasks.upload

import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashPlugin
import com.solraren.gradle.error.analysis.crash.tasks.inject.InjectMappingIdWriter
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import javax.xml.parsers.DocumentBuilderFactory
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Task to upload the variant's R8 mapping file, under the id injected into the app's resources
 */
open class UploadMappingFileTask : DefaultTask() {

    @get:Input
    val variantName: Property<String> = project.objects.property(String::class.java)

    /**
     * Read with get(), so this must be set before the action runs, unlike the optional properties.
     * False ends the action before any input file is read.
     */
    @get:Input
    val uploadMappingFileEnabled: Property<Boolean> = project.objects.property(Boolean::class.java)

    /**
     * Unset when the variant declares no API key; the action then fails if upload is on.
     */
    @get:Input
    @get:Optional
    val uploadCredentials: Property<UploadCredentials> = project.objects.property(UploadCredentials::class.java)

    /**
     * The values file written by the inject task, holding the mapping id.
     */
    @get:InputFiles
    val injectedResourceFile: RegularFileProperty = project.objects.fileProperty()

    /**
     * The R8 mapping file. A missing file fails the action with its path, not the validation.
     */
    @get:InputFiles
    @get:Optional
    val mappingFile: RegularFileProperty = project.objects.fileProperty()

    private val logger: Logger = LoggerFactory.getLogger(ErrorAnalysisCrashPlugin.ERROR_ANALYSIS_CRASH_PLUGIN)

    @TaskAction
    fun uploadMappingFile() {
        val variant = variantName.get()
        if (!uploadMappingFileEnabled.get()) {
            logger.warn("Mapping file upload is disabled for variant $variant: nothing is sent.")
            return
        }
        val resourceFile = injectedResourceFile.get().asFile
        // Null comes back when the file is absent or holds no matching string. That case, an empty
        // id and a whitespace-only id all fail just below.
        val mappingId = readMappingId(resourceFile)
        if (mappingId.isNullOrBlank()) {
            throw GradleException("No mapping id in $resourceFile for variant $variant")
        }
        val mapping = mappingFile.orNull?.asFile
        // isFile also rejects a directory at that path. The message shows null when the property
        // is unset.
        if (mapping == null || !mapping.isFile) {
            throw GradleException("Mapping file missing for variant $variant: $mapping")
        }
        // Credentials are checked only after both files, so a disabled run or a run without files
        // never needs an API key.
        val credentials = uploadCredentials.orNull
            ?: throw GradleException("Upload credentials missing for variant $variant: set errorAnalysisCrash { apiKey }")

        send(mapping, mappingId, variant, credentials)
        logger.warn("Uploaded mapping file $mapping for variant $variant with mapping id $mappingId")
    }

    /**
     * Parses the whole document and takes the first string element whose name attribute equals the
     * shared resource name. Elements without a name attribute are skipped through the safe call.
     * The text is trimmed.
     */
    private fun readMappingId(file: File): String? {
        if (!file.isFile) return null
        val strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("string")
        return (0 until strings.length).map { strings.item(it) }
            .firstOrNull { it.attributes.getNamedItem("name")?.nodeValue == InjectMappingIdWriter.RESOURCE_NAME_MAPPING_ID }
            ?.textContent?.trim()
    }

    private fun send(mapping: File, mappingId: String, variant: String, credentials: UploadCredentials) {
        // Both values are form-encoded as UTF-8, so a space becomes a plus sign. The upload URL is
        // prefixed as given.
        val query = "mappingId=${URLEncoder.encode(mappingId, Charsets.UTF_8)}&variant=${URLEncoder.encode(variant, Charsets.UTF_8)}"
        val connection = URI("${credentials.uploadUrl}?$query").toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer ${credentials.apiKey}")
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            // Copies the file bytes unchanged into the request body. Both streams are closed
            // before responseCode is read.
            connection.outputStream.use { output -> mapping.inputStream().use { it.copyTo(output) } }
            val status = connection.responseCode
            if (status !in 200..299) {
                // errorStream can be null, in which case inputStream is read for the body instead.
                val body = (connection.errorStream ?: connection.inputStream)?.use { String(it.readBytes(), Charsets.UTF_8) }
                throw GradleException("Mapping file upload for variant $variant failed: HTTP $status $body")
            }
        } finally {
            // Runs after success and after any exception thrown above, releasing the connection.
            connection.disconnect()
        }
    }
}
