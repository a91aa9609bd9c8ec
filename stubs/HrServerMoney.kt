// Part of the HR server stand-in (HrServer.kt; not the real server): casuals and consultants, invoices, receipts, statements, WHT, credit notes and eTIMS.
package com.calrobex.bridgehr.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Answers the money area's composed reads and actions, or null to leave the request to the generic store. */
internal fun HrServer.money(m: String, path: String, q: Map<String, String>, b: JsonObject, u: Row): JsonElement? = null
