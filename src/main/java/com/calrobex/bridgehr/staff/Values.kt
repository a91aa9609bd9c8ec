package com.calrobex.bridgehr.staff

import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

// Readers of form value maps and of JSON values as text, in the forms the forms' callers use.

/** The string at [k] of a form's value map, or "". */
internal fun s(m: Map<String, Any?>, k: String): String = m.s(k)

/** The int at [k] of a form's value map, or 0. */
internal fun i(m: Map<String, Any?>, k: String): Int = m.i(k)

/** A JSON value as an input shows it: numbers as JavaScript prints them (21.0 as "21"); null for a missing or null value. */
fun jsText(e: JsonElement?): String? {
    val p = e as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    val d = p.doubleOrNull
    return if (!p.isString && d != null && d == floor(d) && abs(d) < 1e15) d.toLong().toString() else p.content
}
@JvmName("jsTextOf") fun JsonElement?.jsText(): String? = jsText(this)

/** Typed text as a JSON number, the way JavaScript's Number() reads it: blank is 0, junk is null (NaN). */
fun jsNum(s: String?): Number? {
    val t = s?.trim() ?: return null
    if (t.isEmpty()) return 0
    val d = t.toDoubleOrNull() ?: return null
    return if (d == floor(d) && abs(d) < 1e15) d.toLong() else d
}
@JvmName("jsNumOf") fun String?.jsNum(): Number? = jsNum(this)
