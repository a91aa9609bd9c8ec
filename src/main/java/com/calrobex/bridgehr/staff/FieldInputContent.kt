package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.phone
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.DateInput
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.LinkBtn
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.Muted
import com.calrobex.bridgehr.ui.Picture
import com.calrobex.bridgehr.ui.RefSelect
import com.calrobex.bridgehr.ui.Select
import com.calrobex.bridgehr.ui.TextArea
import com.calrobex.bridgehr.ui.TimeInput
import com.calrobex.bridgehr.ui.boxed
import com.calrobex.bridgehr.ui.imageDataUrl
import com.calrobex.bridgehr.ui.rememberFilePicker

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * The input control for one field, chosen by its schema type — text, number/money,
 * textarea, date, time, a select for enums, a relation picker for refs, an image
 * input for image fields and a phone input.
 */
internal class FieldInputContent(
    private val fieldDef: FieldDef,
    private val text: String,
    private val onChange: (Any?) -> Unit,
    private val disabled: Boolean,
    private val tenant: Int,
    private val value: JsonElement?,
    private val error: String?,
    private val res: String?,
) {
    @Composable
    operator fun invoke() {
        when (fieldDef.type) {
            "enum" -> {
                // The empty value comes first with a dash label, so an enum can be cleared back to
                // no choice.
                val opts = listOf("" to "\u2014") + fieldDef.options.map { it to label(it) }
                Select(text, opts, { onChange(it) }, enabled = !disabled)
            }
            "date" -> DateInput(text.take(10), { onChange(it) }, enabled = !disabled)
            "time" -> TimeInput(text, { onChange(it) }, enabled = !disabled)
            "textarea" -> {
                // Object or array values are shown as their JSON text so they can be edited raw;
                // anything else uses the plain text.
                val rawText = when (value) {
                    is JsonObject, is JsonArray -> value.toString()
                    else -> text
                }
                TextArea(rawText, { onChange(it) }, enabled = !disabled)
            }
            "ref" -> RefSelect(fieldDef.ref, tenant, value.text().toDoubleOrNull()?.toInt() ?: 0, { onChange(it) }, enabled = !disabled, invalid = !error.isNullOrEmpty(), cacheKey = res?.let { "$it.${fieldDef.name}" })
            "image" -> {
                val app = LocalApp.current
                // Pick an image from the device and store it as a data URL.
                val pick = rememberFilePicker { picked ->
                    try {
                        onChange(imageDataUrl(picked))
                    } catch (e: Exception) {
                        // Any failure to read the picked file is reported as a toast and leaves
                        // the stored value unchanged.
                        app.toast(e.message ?: "That image couldn't be used.", "danger")
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (text.isNotEmpty()) {
                        Picture(text, Modifier.height(56.dp).widthIn(max = 160.dp).boxed(8.dp).padding(4.dp))
                    } else {
                        Muted("No ${fieldDef.label.lowercase()}")
                    }
                    if (!disabled) {
                        Btn(if (text.isNotEmpty()) "Change" else "Choose", small = true) { pick() }
                    }
                    // Remove is offered only while a picture exists, and clears the field by
                    // sending null.
                    if (!disabled && text.isNotEmpty()) LinkBtn("Remove") { onChange(null) }
                }
            }
            "phone" -> {
                // Show the stored number formatted; one that can't be formatted shows blank.
                val shown = if (text.isEmpty()) "" else phone(text).let { if (it == "\u2014") "" else it }
                Input(
                    shown,
                    { onChange(it) },
                    placeholder = "0712 345 678",
                    enabled = !disabled,
                    keyboard = KeyboardType.Phone,
                    invalid = !error.isNullOrEmpty(),
                )
            }
            "number", "money" -> {
                // Numbers are passed through unchanged; no grouping is applied.
                // The placeholder reads "Hidden" only for sensitive fields whose value was not
                // sent, so an empty input there does not imply an empty value.
                Input(text, { onChange(it) }, placeholder = if (fieldDef.sensitive && value == null) "Hidden" else "", enabled = !disabled, keyboard = KeyboardType.Decimal, invalid = !error.isNullOrEmpty())
            }
            else -> Input(text, { onChange(it) }, enabled = !disabled, invalid = !error.isNullOrEmpty())
        }
    }
}

/** The edit form's input for one field: a check box for a bool, else the labelled input its type calls for. */
@Composable
internal fun FieldInput(def: FieldDef, element: JsonElement?, error: String?, tenant: Int, readOnlyResolved: Boolean, res: String,
    onChange: (Any?) -> Unit) =
    if (def.type == "bool") FieldInput(def, element ?: JsonNull, error, 0, readOnlyResolved) { onChange(it) }
    else Field(def.label + (if (def.required) " *" else ""), error, def.help.ifEmpty { null }) {
        FieldInputContent(def, element.text(), onChange, readOnlyResolved, tenant, element, error, res)()
    }
