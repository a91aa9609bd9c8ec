/*
 * Reads fields from kotlinx.serialization JSON objects with defaults instead of exceptions, builds
 * request bodies from Kotlin maps, lists and primitives, turns failures into user text, and
 * formats amounts. Readers cast whatever sits under a key and fall back to an empty string, 0.0,
 * false, null or an empty list when it is absent or of the wrong kind. toJson recurses through
 * nested maps and collections, and jo and copyWith build on it.
 */
package com.calrobex.bridgehr

import java.io.IOException
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/** Turns a failure into user-facing text. */
fun errorText(e: Throwable): String = when (e) {
    is ApiError -> e.message ?: "Something went wrong."
    is ServerError -> e.message ?: "The server had a problem. Try again."
    is IOException -> "No connection. Check your data or Wi-Fi and try again."
    else -> "Something went wrong."
}

/**
 * JSON null gives "" because its content is null, and a number comes back as its text, e.g. 5
 * gives "5".
 */
fun JsonObject.str(k: String): String = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""

/**
 * Quoted numbers such as "12.5" parse as well, and anything unparsable gives 0.0.
 */
fun JsonObject.num(k: String): Double = (this[k] as? JsonPrimitive)?.let {
    it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull()
} ?: 0.0

/**
 * Only content "true" counts, so both true and "true" are true.
 */
fun JsonObject.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.contentOrNull == "true"

fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject

fun JsonObject.arr(k: String): List<JsonObject> = (this[k] as? JsonArray)
    ?.mapNotNull { it as? JsonObject } ?: emptyList()

/** Reads the objects inside a `rows` envelope. */
fun JsonElement.rows(): List<JsonObject> = (this as? JsonObject)?.arr("rows") ?: emptyList()

/**
 * Non-objects become an empty object, so reader calls can follow without null checks.
 */
fun JsonElement.o(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())

// --- null-safe reads (absent key or JSON null behaves the same) ---

fun JsonObject.int(k: String): Int = num(k).toInt()
/**
 * Zero and false count as present, while JSON null and "" do not.
 */
fun JsonObject.has(k: String): Boolean {
    val v = this[k]
    return v != null && v !is JsonNull &&
        !(v is JsonPrimitive && v.isString && v.content.isEmpty())
}
fun JsonObject.strOrNull(k: String): String? = str(k).ifEmpty { null }
/**
 * Unlike num, this gives null for an absent key or JSON null.
 */
fun JsonObject.numOrNull(k: String): Double? = (this[k] as? JsonPrimitive)?.let {
    it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull()
}
fun JsonObject.strings(k: String): List<String> =
    (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

fun JsonObject.list(k: String): List<JsonElement> = (this[k] as? JsonArray)?.toList() ?: emptyList()

/**
 * Kotlin has no object literals, so request bodies are built by hand. This
 * takes a `mapOf(...)` shape and turns it into JSON. Maps, iterables, arrays
 * and primitives are converted; anything else falls back to its string form.
 */
fun toJson(v: Any?): JsonElement = when (v) {
    // The JsonElement case comes before the primitive cases, so elements that are already built
    // pass through unchanged.
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    is Array<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

fun jo(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.associate { (k, value) -> k to toJson(value) })

/**
 * Later pairs replace existing keys, because map plus overwrites them.
 */
fun JsonObject.copyWith(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(this + pairs.associate { (k, value) -> k to toJson(value) })

@JvmOverloads
fun ksh(v: Any?, dp: Int = 0): String {
    // Null, JSON null and blank strings give 0.0, but unparsable text gives NaN, which prints as a
    // dash.
    val d: Double = when (v) {
        null -> 0.0
        is Number -> v.toDouble()
        is JsonPrimitive -> v.doubleOrNull ?: v.contentOrNull?.toDoubleOrNull()
            ?: if (v is JsonNull) 0.0 else Double.NaN
        is String -> if (v.isBlank()) 0.0 else (v.toDoubleOrNull() ?: Double.NaN)
        else -> Double.NaN
    }
    if (d.isNaN() || d.isInfinite()) return "\u2014"
    // Locale.US fixes the separators, e.g. 1234567.891 with dp 2 gives "1,234,567.89".
    return String.format(Locale.US, "%,.${dp}f", d)
}

fun ksh2(v: Any?): String = ksh(v, 2)

