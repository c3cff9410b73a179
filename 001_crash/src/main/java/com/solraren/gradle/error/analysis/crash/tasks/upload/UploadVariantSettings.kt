package com.solraren.gradle.error.analysis.crash.tasks.upload

import com.android.build.api.dsl.ApplicationExtension
import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashExtension
import org.gradle.api.plugins.ExtensionAware

/**
 * The variant's `errorAnalysisCrash` upload flag: the build type's value wins over the flavor's.
 * Null where neither sets it. The flavor is null for a variant without flavors.
 */
fun isMappingUploadEnabledForVariant(
    androidExt: ApplicationExtension,
    buildType: String,
    flavor: String?,
): Boolean? = variantValue(androidExt, buildType, flavor) { mappingFileUploadEnabled }

/**
 * The credentials from the variant's `errorAnalysisCrash` blocks, null without an API key. Each
 * value set on the build type wins over the flavor's.
 */
fun getUploadCredentialsForVariant(
    androidExt: ApplicationExtension,
    buildType: String,
    flavor: String?,
): UploadCredentials? {
    val apiKey = variantValue(androidExt, buildType, flavor) { apiKey } ?: return null
    val uploadUrl = variantValue(androidExt, buildType, flavor) { uploadUrl }
    return UploadCredentials(apiKey, uploadUrl ?: ErrorAnalysisCrashExtension.DEFAULT_UPLOAD_URL)
}

private fun <T> variantValue(
    androidExt: ApplicationExtension,
    buildType: String,
    flavor: String?,
    read: ErrorAnalysisCrashExtension.() -> T?,
): T? =
    androidExt.buildTypes.findByName(buildType)?.crashExtension()?.read()
        ?: flavor?.let { androidExt.productFlavors.findByName(it) }?.crashExtension()?.read()

private fun ExtensionAware.crashExtension(): ErrorAnalysisCrashExtension? =
    extensions.findByType(ErrorAnalysisCrashExtension::class.java)
