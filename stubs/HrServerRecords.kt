// Part of the HR server stand-in (HrServer.kt; not the real server): the generic records and the employee screens (summary, payslips, statutory year, leave and attendance reads, invite).
package com.calrobex.bridgehr.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Answers the records area's composed reads and actions, or null to leave the request to the generic store. */
internal fun HrServer.records(m: String, path: String, q: Map<String, String>, b: JsonObject, u: Row): JsonElement? = null
