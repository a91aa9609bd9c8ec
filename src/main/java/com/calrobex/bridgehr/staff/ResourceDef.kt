package com.calrobex.bridgehr.staff

/** One resource as described by GET /v1/meta. */
class ResourceDef(
    val name: String, val label: String, val singular: String, val module: String,
    val tenant: Boolean, val fields: List<FieldDef>, val tabs: List<String>,
    val help: String, val can: Can,
) {
    /** Whether the user may change its records. */
    val editable: Boolean get() = can.edit
}
