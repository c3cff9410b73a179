package com.solraren.gradle.error.analysis.crash.tasks.inject

import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashPlugin
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Task to create a resource file containing the mapping file id
 */
open class InjectMappingIdTask : DefaultTask() {

    /**
     * The mapping file id associated with the build variant.
     */
    @get:Input
    val mappingFileId: Property<String> = project.objects.property(String::class.java)

    /**
     * The resource file text in which the mapping file id should be written
     */
    @get:Internal
    val resourcesFile: RegularFileProperty = project.objects.fileProperty()

    /**
     * The directory containing generated resources
     */
    @get:OutputDirectory
    val resourcesDir: DirectoryProperty = project.objects.directoryProperty()

    private val logger: Logger = LoggerFactory.getLogger(ErrorAnalysisCrashPlugin.ERROR_ANALYSIS_CRASH_PLUGIN)

    @TaskAction
    fun injectMappingId() {
        val mappingId = mappingFileId.get()
        // resourcesFile is @Internal, so Gradle does not check that it is set; fail with a clear
        // task error instead of a null dereference.
        val resourceFile = resourcesFile.orNull?.asFile
            ?: throw GradleException("Resource file not specified for task: $name")
        logger.debug("Executing $name: Injecting [$mappingId] into file [${resourceFile.path}]")

        // The writer does not create directories here. parentFile is null for a bare file name, in
        // which case nothing is created.
        resourceFile.parentFile?.mkdirs()
        InjectMappingIdWriter.injectMappingId(mappingId, resourceFile)
    }
}
