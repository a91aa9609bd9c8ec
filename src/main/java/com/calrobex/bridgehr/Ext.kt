package com.calrobex.bridgehr

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.time.LocalDate

// --- extension forms of the Format.kt and ksh helpers, as some callers write them: s.label() ---

fun String?.label(): String = label(this)
fun String?.date(): String = date(this)
fun String?.day(): LocalDate? = day(this)
fun LocalDate?.fmtDate(pattern: String): String = fmtDate(this, pattern)
/**
 * Same rules as the Any? overload: null reads as 0, and a value that is not numeric shows as a
 * dash.
 */
fun JsonElement?.ksh(): String = ksh(this)
fun Double.ksh(): String = ksh(this)

/** POST with a `mapOf(...)` body (an extension, so a JsonObject body still goes to the member). */
suspend fun Api.post(path: String, body: Map<String, Any?>): JsonElement = post(path, toJson(body))

/** [k]'s text, or [fallbackKey]'s when [k]'s is empty. */
fun str(o: JsonObject, k: String, fallbackKey: String): String = o.str(k).ifEmpty { o.str(fallbackKey) }
