/*
 * Gradle plugin that, for Android application projects, adds an errorAnalysisNetwork extension to
 * every build type and product flavor and then configures each variant. For each variant it first
 * registers a network telemetry task and then checks the project's OkHttp major version. If that
 * version is supported and the project property does not turn the plugin off, it hands the variant
 * to ErrorAnalysisNetworkClassVisitorFactory for bytecode instrumentation. The extensions are
 * created before onVariants runs, so the variant callback can read them.
 */
package com.solraren.gradle.error.analysis.network

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.solraren.gradle.error.analysis.network.telemetry.NetworkTelemetryTaskManager
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The ErrorAnalysisNetworkPlugin class
 *
 * is the main entry point for the ErrorAnalysisNetwork plugin.
 * */
class ErrorAnalysisNetworkPlugin : Plugin<Project> {
    companion object {
        const val PLUGIN_NAME = "ErrorAnalysisNetworkPlugin"
        const val EXTENSION_NAME = "errorAnalysisNetwork"
        const val INSTRUMENTATION_ENABLED_KEY = "errorAnalysisNetworkInstrumentationEnabled"
        /**
         * Compared as strings against the text before the first dot of the declared version.
         */
        private val MAJOR_OKHTTP_VERSIONS_SUPPORTED = listOf("4", "5")

        val logger: Logger = LoggerFactory.getLogger(PLUGIN_NAME)
    }

    override fun apply(project: Project) {
        // In any other project type it only logs an error, so no extension, task or
        // instrumentation is registered.
        if (!project.pluginManager.hasPlugin("com.android.application")) {
            logger.error("$PLUGIN_NAME can only be used with Android application projects.")
            return
        }
        NetworkTelemetryTaskManager.createExtension(project)
        registerExtension(project)

        val androidComponents = project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
        // The telemetry task is registered before the version check, so it exists even when
        // instrumentation is skipped.
        androidComponents.onVariants { appVariant ->

            NetworkTelemetryTaskManager.registerTask(project, appVariant)

            if (!checkLibrarySupportedVersion(project)) {
                return@onVariants // do not apply instrumentation on OkHttp incompatible version
            }
            val instrumentationFlagState = InstrumentationFlagState(project)
            val parsedProjectPropertyValue = instrumentationFlagState.projectPropertyValue
            // Only an explicit false disables the plugin here; a missing value counts as enabled,
            // and registerForVariant still decides per variant.
            if (parsedProjectPropertyValue.isPresent && !parsedProjectPropertyValue.get()) {
                logger.info("$PLUGIN_NAME is disabled for the project.")
            } else {
                logger.info("$PLUGIN_NAME is enabled for the project.")
                ErrorAnalysisNetworkClassVisitorFactory.registerForVariant(appVariant, instrumentationFlagState)
            }
        }
    }

    /**
     * Only the first okhttp3 dependency found across all configurations counts; if its version is
     * null, the map yields null and the project is treated as having no OkHttp.
     */
    internal fun checkLibrarySupportedVersion(evaluatedProject: Project): Boolean = evaluatedProject.configurations
        .flatMap { it.dependencies }
        .filter { it.group == "com.squareup.okhttp3" && it.name.contains("okhttp") }
        .map { dep ->
            resolveMajorVersion(dep.version)
        }.firstOrNull().let { okHttpVersion ->
            if (okHttpVersion == null) {
                logger.info("ErrorAnalysisNetworkPlugin did not find OkHttp dependency in your project. Solraren Network Analysis instrumentation plugin has been applied to your project.")
                true
            } else {
                logger.info("Detected OkHttp version: $okHttpVersion")
                if (MAJOR_OKHTTP_VERSIONS_SUPPORTED.contains(okHttpVersion)) {
                    true
                } else {
                    logger.error("ErrorAnalysisNetworkPlugin only supports OkHttp version 4 and OkHttp version $okHttpVersion is present in your project. Solraren Network Analysis instrumentation plugin has not been applied to your project.")
                    false
                }
            }
        }

    /**
     * For example, "4.12.0" splits to ["4", "12", "0"] and gives "4".
     */
    private fun resolveMajorVersion(version: String?): String? = version
        ?.split(Regex("\\."), 0)
        ?.dropLastWhile { it.isEmpty() }
        ?.firstOrNull()

    private fun registerExtension(project: Project) {
        val androidExt = project.extensions.getByType(ApplicationExtension::class.java)
        // The all callback also runs for build types added later, so each one gets its own
        // extension instance.
        androidExt.buildTypes.all {
            extensions.create(EXTENSION_NAME, ErrorAnalysisNetworkExtension::class.java)
        }
        androidExt.productFlavors.all {
            extensions.create(EXTENSION_NAME, ErrorAnalysisNetworkExtension::class.java)
        }
    }
}
