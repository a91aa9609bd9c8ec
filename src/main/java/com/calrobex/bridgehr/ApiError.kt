package com.calrobex.bridgehr

import kotlinx.serialization.json.JsonObject

/** Structured API failure: HTTP status, message, per-field errors and the raw error body. */
class ApiError(
    val status: Int,
    message: String,
    val fields: Map<String, String> = emptyMap(),
    val data: JsonObject? = null
) : Exception(message) {
    /**
     * Never null: an empty string when data or its "code" lookup is null.
     */
    val code: String get() = data?.str("code") ?: ""
}
