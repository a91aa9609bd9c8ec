// Part of the HR server stand-in (HrServer.kt; not the real server): reports, administration and settings, the setup wizard and the dashboard.
package com.calrobex.bridgehr.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Answers the admin area's composed reads and actions, or null to leave the request to the generic store. */
internal fun HrServer.admin(m: String, path: String, q: Map<String, String>, b: JsonObject, u: Row): JsonElement? = null
