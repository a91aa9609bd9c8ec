package com.calrobex.bridgehr.staff

import kotlinx.serialization.json.JsonElement

/**
 * Field metadata; default is null when there is no default, and thumb defaults to an empty string.
 */
class FieldDef(
    val name: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val options: List<String>,
    val ref: String,
    val list: Boolean,
    val readOnly: Boolean,
    val sensitive: Boolean,
    val help: String,
    val default: JsonElement?,
    val tab: String,
    val thumb: String = "",
) {
    /** The key its value is read by. */
    val key: String get() = name
    /** Whether a choice may be left empty: only when the field is not required. */
    val allowBlank: Boolean get() = !required
    /** The catalogue gives no placeholders, so inputs show none. */
    val placeholder: String get() = ""
}
