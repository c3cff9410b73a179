package com.solraren.gradle.error.analysis.crash.tasks.upload

import java.io.Serializable

/**
 * What the upload service needs to accept a variant's mapping file. It is a task input, so it is
 * Serializable.
 */
data class UploadCredentials(
    val apiKey: String,
    val uploadUrl: String,
) : Serializable
