// Part of the HR server stand-in (HrServer.kt; not the real server): approvals and their rules, leave administration, attendance and the field check-in review.
package com.calrobex.bridgehr.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Answers the people area's composed reads and actions, or null to leave the request to the generic store. */
internal fun HrServer.people(m: String, path: String, q: Map<String, String>, b: JsonObject, u: Row): JsonElement? = null
