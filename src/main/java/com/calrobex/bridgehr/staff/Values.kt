package com.calrobex.bridgehr.staff

import android.content.Context
import com.calrobex.bridgehr.Fix
import com.calrobex.bridgehr.Locator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The text of a JSON value; "" for JSON null, objects, arrays and a missing value. */
@JvmName("jsTextOf") fun jsText(e: JsonElement?): String = (e as? JsonPrimitive)?.contentOrNull.orEmpty()
fun JsonElement?.jsText(): String = jsText(this)

/** Typed text as a number (whole numbers as Long); null when blank or not a number. */
fun String?.jsNum(): Number? = this?.trim()?.toDoubleOrNull()?.let { if (it % 1.0 == 0.0) it.toLong() else it }
@JvmName("jsNumOf") fun jsNum(s: String?): Number? = s.jsNum()

/** The first location fix the device gives within 20 s, or null. */
suspend fun firstFix(context: Context): Fix? {
    val got = CompletableDeferred<Fix>()
    val locator = Locator(context) { got.complete(it) }
    return try { locator.start(); withTimeoutOrNull(20_000) { got.await() } } finally { locator.stop() }
}
