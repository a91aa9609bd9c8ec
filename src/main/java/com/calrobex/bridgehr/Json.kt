package com.calrobex.bridgehr

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// --- plain-function forms of the readers in ApiJson.kt, as many callers write them: str(o, "k") ---

fun str(o: JsonObject, k: String): String = o.str(k)
fun num(o: JsonObject, k: String): Double = o.num(k)
/**
 * Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. A missing key gives 0.
 */
fun int(o: JsonObject, k: String): Int = o.int(k)
fun bool(o: JsonObject, k: String): Boolean = o.bool(k)
fun has(o: JsonObject, k: String): Boolean = o.has(k)
fun obj(o: JsonObject, k: String): JsonObject? = o.obj(k)
fun arr(o: JsonObject, k: String): List<JsonObject> = o.arr(k)
fun strings(o: JsonObject, k: String): List<String> = o.strings(k)
fun o(e: JsonElement): JsonObject = e.o()
fun rows(e: JsonElement): List<JsonObject> = e.rows()
fun copyWith(o: JsonObject, vararg pairs: Pair<String, Any?>): JsonObject = o.copyWith(*pairs)
/**
 * Unlike o(), a non-object gives null here instead of an empty object.
 */
fun JsonElement.asObject(): JsonObject? = this as? JsonObject
fun Any?.toJson(): JsonElement = toJson(this)
fun Throwable.errorText(): String = errorText(this)
