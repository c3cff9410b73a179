/*
 * Decides, per variant, whether network instrumentation is on, using a fixed order of precedence:
 * the project property, then the build type's extension value, then the first product flavor that
 * sets one, and otherwise enabled. The constructor reads the project property once and keeps the
 * Android application extension for the later lookups. Callers use isEnabledFor, which hands the
 * work to the private resolver.
 */
package com.solraren.gradle.error.analysis.network

import com.android.build.api.dsl.ApplicationExtension
import org.gradle.api.Project
import java.io.Serializable
import java.util.Optional

class InstrumentationFlagState(project: Project) : Serializable {
    /**
     * Empty when the property is absent or null. A value other than exactly "true" or "false"
     * makes the constructor throw instead.
     */
    val projectPropertyValue: Optional<Boolean>

    /**
     * Marked transient, so Java serialization skips it. It is used only to look up build type and
     * flavor extensions.
     */
    @Transient
    private val androidExt: ApplicationExtension

    init {
        projectPropertyValue =
            fetchProjectPropertyValue(project)
        androidExt =
            project.extensions.getByType(ApplicationExtension::class.java)
    }

    /**
     * @return Either '''true''' (instrumentation is enabled) or '''false''' (instrumentation is disabled).
     */
    private fun instrumentationEnabledFor(
        variantName: String,
        buildType: String?,
        productFlavors: List<String>
    ): Boolean {
        // This lookup runs before the property check, so a named build type is resolved even when
        // the project property ends up deciding.
        val buildTypeExtVal = getBuildTypeExtensionValue(buildType)
        return if (projectPropertyValue.isPresent) {
            val parsed = projectPropertyValue.get()
            log.info(
                "ErrorAnalysisNetwork Instrumentation is ${if (parsed) "enabled" else "disabled"} as per " +
                    "the Project Property specified in the 'gradle.properties' file",
            )
            projectPropertyValue.get()
        } else {
            if (buildTypeExtVal.isPresent) {
                val parsed = buildTypeExtVal.get()
                log.info(
                    "ErrorAnalysisNetwork Instrumentation is ${if (parsed) "enabled" else "disabled"} for $variantName variant " +
                        "per the Extension Property specified (for buildType=$buildType) in the 'build.gradle' file.",
                )
                buildTypeExtVal.get()
            } else {
                // map is eager, so every flavor's extension is read before the first set value is
                // picked. For flavors ["free", "demo"] where only demo sets false, the result is
                // false, and list order breaks ties.
                val flavorAndValue = productFlavors.map { Pair(it, getProductFlavorExtensionValue(it)) }
                    .firstOrNull { it.second.isPresent }

                if (flavorAndValue != null) {
                    val parsed = flavorAndValue.second.get()
                    log.info(
                        "ErrorAnalysisNetwork Instrumentation is ${
                            if (parsed) {
                                "enabled"
                            } else {
                                "disabled"
                            }
                        } $variantName variant " +
                            "per the Extension Property specified (for flavor=${flavorAndValue.first}) in the 'build.gradle' file.",
                    )
                    return flavorAndValue.second.get()
                }
                // No property or extension value applies, so instrumentation is enabled by default.
                log.info("ErrorAnalysisNetwork Instrumentation is enabled by default for $variantName variant.")
                true
            }
        }
    }

    /**
     * A null build type gives an empty value, so resolution moves on to the flavors.
     */
    private fun getBuildTypeExtensionValue(buildType: String?): Optional<Boolean> = buildType?.let {
        androidExt.buildTypes.getByName(it)
            .extensions.getByType(ErrorAnalysisNetworkExtension::class.java)
            .isInstrumentationEnabled
    } ?: Optional.empty()

    private fun getProductFlavorExtensionValue(productFlavor: String): Optional<Boolean> =
        androidExt.productFlavors.getByName(productFlavor)
            .extensions.getByType(ErrorAnalysisNetworkExtension::class.java)
            .isInstrumentationEnabled

    fun isEnabledFor(variant: String, buildType: String?, flavors: List<String>): Boolean =
        instrumentationEnabledFor(variant, buildType, flavors)

    /**
     * The value is compared as a string after toString(), so "TRUE" or "yes" fails with an
     * exception rather than being treated as unset.
     */
    private fun fetchProjectPropertyValue(project: Project): Optional<Boolean> {
        val propKey = ErrorAnalysisNetworkPlugin.INSTRUMENTATION_ENABLED_KEY
        if (project.hasProperty(propKey) && project.property(propKey) != null) {
            val propVal = project.property(propKey).toString()
            val parsedPropVal = parseBoolean(propVal)

            if (parsedPropVal.isPresent) {
                return parsedPropVal
            } else {
                throw IllegalStateException(
                    "Could not get unknown value '$propVal' for the project property " +
                        "'$propKey' defined in the 'gradle.properties' file. Correct format is " +
                        "either '$propKey=false' or '$propKey=true'.",
                )
            }
        } else {
            return Optional.empty()
        }
    }

    /**
     * The match is exact and case-sensitive, so "True" gives an empty value.
     */
    private fun parseBoolean(str: String): Optional<Boolean> = when (str) {
        "true", "false" -> Optional.of(str.toBoolean())
        else -> Optional.empty()
    }

    companion object {
        private val log = ErrorAnalysisNetworkPlugin.logger
    }
}
