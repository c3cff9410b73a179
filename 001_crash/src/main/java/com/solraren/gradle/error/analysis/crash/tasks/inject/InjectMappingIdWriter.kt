/*
 * Builds an Android values document in memory with the JDK's DOM API, then writes it to the given
 * file as indented UTF-8. The document holds one non-translatable string resource whose text is
 * the mapping id. The upload task reads this file back and finds the string by the shared resource
 * name constant.
 */
package com.solraren.gradle.error.analysis.crash.tasks.inject

import java.io.File
import java.io.FileOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * Writes the Android values file that holds the mapping file id.
 */
object InjectMappingIdWriter {
    /**
     * The reader in the upload task matches the string element on this name attribute, so both
     * sides change together.
     */
    const val RESOURCE_NAME_MAPPING_ID = "solraren_mapping_id"

    /**
     * Lint issue id: the string is read at run time, not referenced from code.
     */
    private const val IGNORE_VALUE = "UnusedResources"

    /**
     * Each call replaces the whole file. An empty id still writes the string element, with no
     * text.
     */
    fun injectMappingId(mappingId: String, file: File) {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val resources = document.createElement("resources").also {
            // The tools prefix must be declared on the root so that the tools:ignore attribute on
            // the child element is bound.
            it.setAttribute("xmlns:tools", "http://schemas.android.com/tools")
        }
        document.createElement("string").apply {
            setAttribute("name", RESOURCE_NAME_MAPPING_ID)
            setAttribute("tools:ignore", IGNORE_VALUE)
            setAttribute("translatable", "false")
            textContent = mappingId
        }.also {
            resources.appendChild(it)
        }
        document.appendChild(resources)

        val transformer = TransformerFactory.newInstance().newTransformer().also {
            it.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            it.setOutputProperty(OutputKeys.INDENT, "yes")
        }
        FileOutputStream(file).use {
            transformer.transform(DOMSource(document), StreamResult(it))
        }
    }
}
