/*
 * Builds an Android values resource XML holding the Gradle, AGP and OkHttp version strings as
 * three non-translatable string entries, and writes it as indented UTF-8 to the file the given
 * property resolves to. The whole DOM is built in memory first: a resources root with the tools
 * namespace, then one string element per version, then the root attached to the document. Only
 * after that is it serialized, with parent directories created before the stream opens.
 */
package com.solraren.gradle.error.analysis.crash.telemetry.tasks

import java.io.FileOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.gradle.api.file.RegularFileProperty

@Suppress("Detekt.MagicNumber")
public object CrashTelemetryResourceWriter {

    private const val RESOURCES_TAG = "resources"
    /**
     * Declaring the tools namespace on the root binds the tools:ignore prefix used on every string
     * element.
     */
    private const val TOOLS_NS = "xmlns:tools"
    private const val TOOLS_URI = "http://schemas.android.com/tools"
    private const val STRING_TAG = "string"
    private const val IGNORE_ATTRIBUTE = "tools:ignore"
    private const val NAME_ATTRIBUTE = "name"
    private const val TRANSLATABLE_ATTRIBUTE = "translatable"
    /**
     * Comma-separated lint check ids, suppressed on each generated entry.
     */
    private const val IGNORE_VALUE = "UnusedResources,TypographyDashes"
    private const val TRANSLATABLE_VALUE = "false"

    // Resource names
    private const val RESOURCE_NAME_TELEMETRY_GRADLE_VERSION = "solraren_telemetry_gradle_version"

    private const val RESOURCE_NAME_TELEMETRY_AGP_VERSION = "solraren_telemetry_agp_version"

    private const val RESOURCE_NAME_TELEMETRY_OKHTTP_VERSION = "solraren_telemetry_okhttp_version"

    public fun createTelemetryResourceFile(
        resourcesFile: RegularFileProperty,
        gradleVersion: String,
        agpVersion: String,
        okHttpVersion: String
    ) {
        val documentBuilderFactory = DocumentBuilderFactory.newInstance()
        val documentBuilder = documentBuilderFactory.newDocumentBuilder()
        val document = documentBuilder.newDocument()
        // The root is attached to the document only after all three children are added, and
        // children appear in the output in append order.
        val resources = document.createElement(RESOURCES_TAG).also {
            it.setAttribute(TOOLS_NS, TOOLS_URI)
        }

        document.createElement(STRING_TAG).apply {
            setAttribute(NAME_ATTRIBUTE, RESOURCE_NAME_TELEMETRY_GRADLE_VERSION)
            setAttribute(IGNORE_ATTRIBUTE, IGNORE_VALUE)
            setAttribute(TRANSLATABLE_ATTRIBUTE, TRANSLATABLE_VALUE)
            // textContent stores the raw version text, and the serializer escapes characters such
            // as & or < on output.
            textContent = gradleVersion
        }.also {
            resources.appendChild(it)
        }

        document.createElement(STRING_TAG).apply {
            setAttribute(NAME_ATTRIBUTE, RESOURCE_NAME_TELEMETRY_AGP_VERSION)
            setAttribute(IGNORE_ATTRIBUTE, IGNORE_VALUE)
            setAttribute(TRANSLATABLE_ATTRIBUTE, TRANSLATABLE_VALUE)
            textContent = agpVersion
        }.also {
            resources.appendChild(it)
        }

        document.createElement(STRING_TAG).apply {
            setAttribute(NAME_ATTRIBUTE, RESOURCE_NAME_TELEMETRY_OKHTTP_VERSION)
            setAttribute(IGNORE_ATTRIBUTE, IGNORE_VALUE)
            setAttribute(TRANSLATABLE_ATTRIBUTE, TRANSLATABLE_VALUE)
            textContent = okHttpVersion
        }.also {
            resources.appendChild(it)
        }

        // A DOM document accepts only one element child, so this must run exactly once.
        document.appendChild(resources)

        val transformerFactory = TransformerFactory.newInstance()
        val transformer = transformerFactory.newTransformer().also {
            it.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            it.setOutputProperty(OutputKeys.INDENT, "yes")
        }
        document.apply {
            val source = DOMSource(this)
            // get() throws if the property has no value; the task supplies a convention under
            // resourcesDir.
            val file = resourcesFile.get().asFile
            // Ensure parent directories exist before writing
            file.parentFile?.mkdirs()
            // FileOutputStream truncates any existing file, and use closes it even if transform
            // throws.
            FileOutputStream(file).use {
                val result = StreamResult(it)
                transformer.transform(source, result)
            }
        }
    }
}
