/*
 * Adds crash-mapping support to Android application builds. It attaches an errorAnalysisCrash DSL
 * block to every build type and flavor, then registers, per variant, a task that writes a mapping
 * ID resource into a generated res directory, plus a telemetry resource task when one is provided.
 * Minified variants get a fresh random UUID as their ID and an upload task that reads the injected
 * resource file and the R8 mapping file. That upload task is hung as a finalizer on the variant's
 * assemble and bundle tasks. Non-minified variants get an empty ID and no upload task.
 */
package com.solraren.gradle.error.analysis.crash

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.solraren.gradle.error.analysis.crash.tasks.inject.InjectMappingIdTask
import com.solraren.gradle.error.analysis.crash.tasks.upload.UploadMappingFileTask
import com.solraren.gradle.error.analysis.crash.tasks.upload.getUploadCredentialsForVariant
import com.solraren.gradle.error.analysis.crash.tasks.upload.isMappingUploadEnabledForVariant
import com.solraren.gradle.error.analysis.crash.telemetry.CrashTelemetryTaskManager
import com.solraren.gradle.error.analysis.crash.telemetry.tasks.CrashTelemetryResourceTask
import java.io.File
import java.util.UUID
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.TaskProvider
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Main plugin entry point for Solraren Error Analysis Android Crash tracking.
 *
 * This plugin integrates with the Android build process to inject a mapping ID
 * into the app resources and upload R8 mapping files.
 *
 * The plugin is responsible for:
 * - Registering the DSL extension on buildTypes and productFlavors.
 * - Configuring and wiring up all necessary build tasks for each variant.
 */
class ErrorAnalysisCrashPlugin : Plugin<Project> {
    companion object {
        const val ERROR_ANALYSIS_CRASH_PLUGIN = "ErrorAnalysisCrashPlugin"
        /**
         * Project property read by isMappingUploadEnabledForProject; when it is absent, upload
         * defaults to enabled.
         */
        const val ERROR_ANALYSIS_CRASH_UPLOAD_ENABLED_KEY = "errorAnalysisCrashMappingFileUploadEnabled"
        const val TASK_GROUP_NAME = "solraren"

        const val UPLOAD_MAPPING_TASK_NAME = "uploadSolrarenMappingFile"
        const val UPLOAD_MAPPING_TASK_DESCRIPTION = "Uploads mapping files to Solraren for crash deobfuscation"

        const val INJECT_MAPPING_ID_TASK_NAME = "injectSolrarenMappingId"
        const val INJECT_MAPPING_ID_TASK_DESCRIPTION = "Injects the mapping ID into the apk resources"

        const val ANDROID_APP_PLUGIN = "com.android.application"
        /**
         * Resolved relative to the inject task's resourcesDir, so it sits under values/ of the
         * generated res root.
         */
        const val INJECTED_RESOURCE_FILE = "values/solraren_mapping_id.xml"
        const val INJECTED_RESOURCE_DIR = "generated/solraren/res"
    }

    private val logger: Logger = LoggerFactory.getLogger(ERROR_ANALYSIS_CRASH_PLUGIN)

    override fun apply(project: Project) {
        // getByType throws when no ApplicationExtension exists; apply then only logs and returns,
        // registering no extensions or tasks.
        val appExtension =
            try {
                project.extensions.getByType(ApplicationExtension::class.java)
            } catch (_: UnknownDomainObjectException) {
                logger.error("ErrorAnalysisCrash Plugin should only be applied in an Android application")
                return
            }

        // withPlugin runs the action at once if the plugin is already applied, otherwise when it
        // gets applied.
        project.pluginManager.withPlugin(ANDROID_APP_PLUGIN) {
            registerExtensions(appExtension)
        }
        // Created before any variant callback, because registerTask runs inside onVariants below.
        CrashTelemetryTaskManager.createExtension(project)

        // The else branch throws when an ApplicationExtension exists but no plugin is registered
        // under the 'com.android.application' id.
        when {
            project.plugins.hasPlugin(ANDROID_APP_PLUGIN) -> {
                val androidComponents =
                    project.extensions.getByType(
                        ApplicationAndroidComponentsExtension::class.java,
                    )

                // A single map shared by every registerTask call across all variants; its contents
                // are managed by CrashTelemetryTaskManager.
                val telemetryTaskProviders = mutableMapOf<String, TaskProvider<CrashTelemetryResourceTask>>()

                // Runs once per variant during configuration, so every variant gets its own set of
                // tasks.
                androidComponents.onVariants { variant ->
                    val injectMappingIdTaskProvider = registerInjectMappingIdTask(project, variant.name)
                    // If the variant has no res sources, the inject task is still registered but
                    // its directory is never added to the variant's resources.
                    variant.sources.res?.addGeneratedSourceDirectory(
                        injectMappingIdTaskProvider,
                        InjectMappingIdTask::resourcesDir,
                    )

                    val telemetryTaskProvider =
                        CrashTelemetryTaskManager.registerTask(
                            project = project,
                            variantName = variant.name,
                            taskProviders = telemetryTaskProviders,
                        )

                    // A null provider means no telemetry resource is added for this variant.
                    telemetryTaskProvider?.let {
                        variant.sources.res?.addGeneratedSourceDirectory(
                            it,
                            CrashTelemetryResourceTask::resourcesDir,
                        )
                    }

                    if (variant.isMinifyEnabled) {
                        // A new UUID is made for each variant on every configuration run. The
                        // upload task receives the resource file holding it, not the string
                        // itself.
                        val uuid = UUID.randomUUID().toString()
                        injectMappingIdTaskProvider.configure {
                            this.mappingFileId.set(uuid)
                        }

                        registerUploadMappingTask(project, appExtension, variant, injectMappingIdTaskProvider)
                    } else {
                        // The inject task is still wired for non-minified variants, but with an
                        // empty ID and no upload task.
                        injectMappingIdTaskProvider.configure {
                            this.mappingFileId.set("")
                        }
                    }
                }
            }

            else -> {
                throw IllegalStateException(
                    "ErrorAnalysisCrashPlugin must only be used with Android application projects. " +
                        "Applying the 'com.android.application' plugin is a requirement with this plugin.",
                )
            }
        }
    }

    private fun registerExtensions(androidExt: ApplicationExtension) {
        // Adds the crash DSL block to every build type and product flavor
        val registerExtension: (ExtensionAware) -> Unit = { dimension ->
            dimension.extensions.create("errorAnalysisCrash", ErrorAnalysisCrashExtension::class.java)
        }
        // all() applies to existing entries and to any added later, so late-declared build types
        // and flavors also get the block.
        androidExt.buildTypes.all { registerExtension(this) }
        androidExt.productFlavors.all { registerExtension(this) }
    }

    private fun getGeneratedResourceDir(
        project: Project,
        variantName: String,
    ): DirectoryProperty {
        // For variant "freeRelease" this is build/generated/solraren/res/freeRelease, until AGP moves
        // it to build/generated/res/<taskName> for addGeneratedSourceDirectory.
        val generatedResDir =
            project.layout.buildDirectory.dir(
                INJECTED_RESOURCE_DIR + File.separator + variantName,
            )

        // Wrapping the provider in a DirectoryProperty lets the inject task's resourcesDir be set
        // from it and later reassigned by AGP.
        return project.objects.directoryProperty().value(generatedResDir)
    }

    /**
     * Stays lazy: for resources dir .../res/freeRelease it yields
     * .../res/freeRelease/values/solraren_mapping_id.xml, resolved only when read.
     */
    private fun getInjectedResourceFile(
        project: Project,
        mappingFileDir: DirectoryProperty,
    ): RegularFileProperty =
        project.objects.fileProperty().value(
            mappingFileDir.file(INJECTED_RESOURCE_FILE),
        )

    private fun registerInjectMappingIdTask(
        project: Project,
        variantName: String,
    ): TaskProvider<InjectMappingIdTask> {
        // "freeRelease" becomes "FreeRelease", giving task
        // injectSolrarenMappingIdFreeRelease.
        val capitalizedVariant = variantName.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        val taskName = INJECT_MAPPING_ID_TASK_NAME + capitalizedVariant

        val mappingFileDir = getGeneratedResourceDir(project, variantName)
        // register is lazy, so this block runs only when the task is realized, not when the
        // variant is processed.
        return project.tasks.register(taskName, InjectMappingIdTask::class.java) {
            // The file follows resourcesDir lazily, so it lands where AGP finally puts the directory.
            configureInjectMappingIdTask(this, getInjectedResourceFile(project, resourcesDir))
            // Setting the directory after deriving the file is fine, because the file property
            // reads resourcesDir lazily.
            resourcesDir.set(mappingFileDir)
        }
    }

    private fun configureInjectMappingIdTask(
        task: InjectMappingIdTask,
        mappingFile: RegularFileProperty,
    ) {
        task.group = TASK_GROUP_NAME
        task.description = INJECT_MAPPING_ID_TASK_DESCRIPTION

        task.resourcesFile.set(mappingFile)
    }

    /**
     * Both task-name and lifecycle wiring use the same capitalized variant name, e.g.
     * uploadSolrarenMappingFileFreeRelease for freeRelease.
     */
    private fun registerUploadMappingTask(
        project: Project,
        androidExt: ApplicationExtension,
        variant: ApplicationVariant,
        injectTaskProvider: TaskProvider<InjectMappingIdTask>,
    ): TaskProvider<UploadMappingFileTask> {
        val capitalizedVariant = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        val taskName = UPLOAD_MAPPING_TASK_NAME + capitalizedVariant

        val taskProvider =
            project.tasks.register(taskName, UploadMappingFileTask::class.java) {
                configureUploadTask(this, variant, project, androidExt, injectTaskProvider)
            }

        wireLifecycleTasks(project, variant.name, taskProvider)

        return taskProvider
    }

    private fun configureUploadTask(
        task: UploadMappingFileTask,
        variant: ApplicationVariant,
        project: Project,
        androidExt: ApplicationExtension,
        injectTaskProvider: TaskProvider<InjectMappingIdTask>,
    ) {
        // A blank flavor becomes null below, so a variant without flavors is looked up by build
        // type alone.
        val buildType = variant.buildType.orEmpty()
        val productFlavor = variant.flavorName.orEmpty()

        // Upload needs both switches: the variant DSL must give exactly true (null counts as off),
        // and the project property must not turn it off. DSL true with the property set to "false"
        // gives false.
        val isMappingUploadEnabled =
            if (variant.isMinifyEnabled) {
                isMappingUploadEnabledForVariant(
                    androidExt,
                    buildType,
                    productFlavor.takeIf { it.isNotBlank() },
                ) == true &&
                    isMappingUploadEnabledForProject(project)
            } else {
                false
            }

        task.group = TASK_GROUP_NAME
        task.description = UPLOAD_MAPPING_TASK_DESCRIPTION
        task.variantName.set(variant.name)
        task.uploadMappingFileEnabled.set(isMappingUploadEnabled)
        task.uploadCredentials.set(
            getUploadCredentialsForVariant(androidExt, buildType, productFlavor.takeIf { it.isNotBlank() }),
        )
        // flatMap ties this input to the inject task's resourcesFile lazily, so it follows
        // wherever that directory finally resolves.
        task.injectedResourceFile.set(injectTaskProvider.flatMap { it.resourcesFile })

        val capitalizedVariant = variant.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        // matching() is a live filter, so tasks with these names that are registered later still
        // become dependencies; names absent in a build match nothing.
        task.dependsOn(
            project.tasks.matching {
                it.name in
                    setOf(
                        "merge${capitalizedVariant}Resources",
                        "compile${capitalizedVariant}Resources",
                        "generate${capitalizedVariant}LintVitalReportModel",
                    )
            },
        )
        if (variant.isMinifyEnabled) {
            val mappingFiles = variant.artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE)
            task.mappingFile.set(mappingFiles)
            task.dependsOn("minify${capitalizedVariant}WithR8")
        }

        logger.debug("Configuring ${task.name} to upload ${task.injectedResourceFile} to ${task.mappingFile}")
    }

    private fun isMappingUploadEnabledForProject(project: Project): Boolean {
        val propKey = ERROR_ANALYSIS_CRASH_UPLOAD_ENABLED_KEY
        // The value goes through toString().toBoolean(), which is true only for "true" in any
        // letter case; "yes" or "1" disables upload.
        return if (project.hasProperty(propKey) && project.property(propKey) != null) {
            project.property(propKey)
                .toString()
                .toBoolean()
        } else {
            true
        }
    }

    private fun wireLifecycleTasks(
        project: Project,
        variantName: String,
        uploadTaskProvider: TaskProvider<UploadMappingFileTask>,
    ) {
        // These are the task names given on the command line. Any invocation naming tasks or help
        // (e.g. "gradle tasks") skips the wiring, so listing tasks does not attach the finalizer.
        val requestedTasks = project.gradle.startParameter.taskNames
        val isTasksRequested =
            requestedTasks.any { task ->
                task.contains(":tasks") || task.endsWith("tasks") ||
                    task.contains(":help") || task.endsWith("help")
            }
        if (isTasksRequested) {
            return
        }

        val capitalizedVariant = variantName.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        val assembleTaskName = "assemble$capitalizedVariant"
        val bundleTaskName = "bundle$capitalizedVariant"

        // Matched lazily by name, so the hook also applies to assemble or bundle tasks that AGP
        // registers after this call.
        project.tasks
            .matching { it.name in setOf(assembleTaskName, bundleTaskName) }
            .configureEach {
                // finalizedBy schedules the upload after assembleX or bundleX whenever either runs
                // in the build, without the user naming the upload task.
                finalizedBy(uploadTaskProvider)
            }
    }
}
