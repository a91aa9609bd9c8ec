// Part of the HR server stand-in (HrServer.kt; not the real server): payroll runs, documents, statutory returns and M-Pesa payouts.
package com.calrobex.bridgehr.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Answers the payroll area's composed reads and actions, or null to leave the request to the generic store. */
internal fun HrServer.payroll(m: String, path: String, q: Map<String, String>, b: JsonObject, u: Row): JsonElement? = null
