package com.solraren.gradle.error.analysis.crash

/**
 * The `errorAnalysisCrash { }` block that the plugin adds to every build type and product flavor.
 *
 * A value set on the build type wins over the one set on the flavor.
 */
open class ErrorAnalysisCrashExtension {
    companion object {
        const val DEFAULT_UPLOAD_URL = "https://upload.solraren.com/v1/mappings"
    }

    /**
     * Uploads the variant's mapping file only when exactly true. Unset stays null.
     */
    var mappingFileUploadEnabled: Boolean? = null

    /**
     * The API key that the upload service accepts.
     */
    var apiKey: String? = null

    /**
     * Where mapping files are sent. Unset means Solraren's upload service.
     */
    var uploadUrl: String? = null
}
