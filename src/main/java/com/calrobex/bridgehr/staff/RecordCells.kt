/*
 * Renders table cells for staff records held as JSON objects, and derives a row's display title
 * and avatar initials. CellFor reads a field's raw value and picks a widget by field type.
 * Reference fields use companion keys named after the field with "__label" and "__thumb" suffixes.
 * titleOf and initials build heading text for a row.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.date
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.phone
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.MonoText
import com.calrobex.bridgehr.ui.Picture
import com.calrobex.bridgehr.ui.Pill
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.WithAvatar
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

@Composable
fun CellFor(f: FieldDef, row: JsonObject) {
    val v = row.raw(f.name)
    if (f.type == "ref") {
        // Without a "__label" entry, a reference value such as 42 shows as "#42".
        val label = str(row, f.name + "__label").ifEmpty { if (v != null && v.text().isNotEmpty()) "#" + v.text() else "" }
        if (label.isEmpty()) {
            Text("—", color = Qf.inkFaint)
            return
        }
        // A reference with an attached thumbnail shows it beside the label.
        if (row.containsKey(f.name + "__thumb")) WithAvatar(str(row, f.name + "__thumb").ifEmpty { null }, label, f.ref == "clients") else Text(label)
        return
    }
    // Sensitive fields show dots instead of a dash when empty, so emptiness is still marked.
    if (v == null || v.text().isEmpty()) {
        Text(if (f.sensitive) "•••" else "—", color = Qf.inkFaint)
        return
    }
    // Each cell renders according to its declared field type.
    when (f.type) {
        // Structured JSON values are shown in monospace; plain values as text.
        "textarea" -> if (v is JsonObject || v is JsonArray) { MonoText(v.toString()) } else { Text(v.text()) }
        "bool" -> Text(if ((v as? JsonPrimitive)?.booleanOrNull == true || v.text() == "true") "Yes" else "No")
        "date" -> Text(date(v.text()))
        "enum" -> {
            // Status, stage and priority render as pills; other values as labels.
            if (f.name in setOf("status", "stage", "priority")) Pill(v.text())
            else Text(label(v.text()))
        }
        "image" -> Picture(v.text(), Modifier.height(36.dp).widthIn(max = 120.dp), maxPx = 240)
        "money" -> Text(ksh(v, 2))
        "phone" -> Text(phone(v.text()))
        else -> Text(v.text())
    }
}

fun titleOf(rs: ResourceDef, row: JsonObject): String {
    // Trimming removes the stray space when one name part is missing.
    if (rs.name == "employees") return "${str(row, "first_name")} ${str(row, "last_name")}".trim()
    // Falls back to the first field when every field is an image.
    val f = rs.fields.firstOrNull { it.type != "image" } ?: rs.fields.firstOrNull()
    // If both the label and the value are empty, the title falls back to "#" plus the row id.
    return (f?.let { str(row, it.name + "__label").ifEmpty { str(row, it.name) } })?.ifEmpty { null } ?: "#${int(row, "id")}"
}

/**
 * Skips words not starting with a letter, so "3rd Avenue Office" gives "AO".
 */
fun initials(name: String): String =
    name.split(Regex("\\s+")).filter { it.firstOrNull()?.isLetter() == true }.take(2).joinToString("") { it.take(1).uppercase() }
