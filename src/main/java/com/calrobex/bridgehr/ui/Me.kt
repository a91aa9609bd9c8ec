package com.calrobex.bridgehr.ui

import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.str
import kotlinx.serialization.json.JsonObject

/** The signed-in session: identity, role, organisation/client branding. */
class Me(val o: JsonObject) {
    /**
     * These getters read the JSON on every access; nothing is cached.
     */
    val id: Int get() = o.int("id")
    val name: String get() = o.str("name")
    val role: String get() = o.str("role")
    val tenantId: Int get() = o.int("tenant_id")
    /** The employee linked to this account. */
    val employeeId: Int get() = o.int("employee_id")
    /** The client branding name. */
    val clientName: String get() = o.str("client_name")
    val email: String get() = o.str("email")
    val phone: String get() = o.str("phone")
    /**
     * A missing or empty logo key yields null rather than an empty string, so callers can test for
     * absence.
     */
    val orgLogo: String? get() = o.str("org_logo").ifEmpty { null }
    val clientLogo: String? get() = o.str("client_logo").ifEmpty { null }
    /** The organisation name, trimmed. */
    val org: String get() = o.str("org_name").trim()
    /** Provider staff: not bound to one company. */
    val isBridge: Boolean get() = tenantId == 0
    fun hasRole(vararg r: String): Boolean = role in r
    /** The organisation name, or [fallback] when it has none. */
    fun orgName(fallback: String): String = org.ifEmpty { fallback }
}
