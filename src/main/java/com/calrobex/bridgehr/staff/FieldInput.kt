/*
 * Renders form controls for staff records. PicturePicker shows a tappable picture that turns a
 * picked image into a data URL. FieldInput picks a control from a field definition's type string.
 * Neither keeps the value itself: edits leave only through onChange, so the caller must pass the
 * new url or element back in to see them.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.ui.Check
import com.calrobex.bridgehr.ui.IMAGE_TYPES
import com.calrobex.bridgehr.ui.LinkBtn
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.Select
import com.calrobex.bridgehr.ui.imageDataUrl
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.rememberFilePicker
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

@Composable
fun PicturePicker(
    label: String,
    url: String?,
    initials: String,
    error: String?,
    disabled: Boolean,
    onChange: (String?) -> Unit,
) {
    val ctx = LocalApp.current
    // Picked image → data: URL.
    val pickImage = rememberFilePicker { p ->
        try {
            // If imageDataUrl throws, onChange is not called and the exception message, or a
            // generic fallback, is shown as a danger toast.
            onChange(imageDataUrl(p))
        } catch (e: Exception) {
            ctx.toast(e.message ?: "That image couldn't be used.", "danger")
        }
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Empty initials show "+" instead. When disabled, null is passed in place of the picker
        // action, so tapping the picture does nothing.
        SheetPic(
            url, initials.ifEmpty { "+" }, if (disabled) null else { { pickImage(IMAGE_TYPES) } },
        )
        Text(
            if (url != null) "Change" else "Add ${label.lowercase()}",
            color = Qf.accent,
            fontSize = 12.sp,
            modifier = Modifier.clickable(enabled = !disabled) { pickImage(IMAGE_TYPES) },
        )
        // Remove sends null to clear the picture. It is hidden when no picture is set or when the
        // control is disabled.
        if (url != null && !disabled) LinkBtn("Remove", fontSize = 12.sp) { onChange(null) }
        if (!error.isNullOrEmpty()) Text(error, color = Qf.danger, fontSize = 12.sp)
    }
}

@Composable
fun FieldInput(
    def: FieldDef,
    element: JsonElement,
    error: String?,
    index: Int,
    disabled: Boolean,
    extraOption: String? = null,
    onChange: (Any) -> Unit,
) {
    val value = element.text()
    if (def.type == "bool") {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The box is checked when the element is a primitive whose boolean value is true, or
            // when its text is "true". Any other value, including a missing or malformed one,
            // shows unchecked.
            val checked = (element as? JsonPrimitive)?.booleanOrNull == true || value == "true"
            Check(checked, { onChange(it) }, def.label, !disabled)
            if (!error.isNullOrEmpty()) Text(error, color = Qf.danger, fontSize = 12.sp)
        }
        // Returning here skips the Field wrapper below, so bool fields get no required star or
        // help text. The checkbox carries the label instead.
        return
    }
    // Required fields get " *" added to the label, and empty help text is passed as null.
    Field(
        def.label + (if (def.required) " *" else ""),
        error, def.help.ifEmpty { null },
    ) {
        // Any type not listed falls through to a plain text input. Only date and datetime supply a
        // default placeholder when the definition's placeholder is empty.
        when (def.type) {
            "select" -> {
                // With allowBlank false, label "Team", options [A, B] and extraOption "C", items
                // become [Team, A, B, C]. With allowBlank true they become [A, B, C]. Each item
                // serves as both value and display text.
                val items =
                    listOfNotNull(if (def.allowBlank) null else def.label) + def.options + (extraOption?.let { listOf(it) }
                        .orEmpty())
                Select(value, items.map { it to it }, { onChange(it) }, "—", !disabled)
            }

            "longtext" -> Input(
                value,
                { onChange(it) },
                placeholder = def.placeholder.ifEmpty { null },
                multiline = true,
                enabled = !disabled,
            )

            "number" -> Input(
                value,
                { onChange(it) },
                placeholder = def.placeholder.ifEmpty { null },
                keyboard = KeyboardType.Number,
                enabled = !disabled,
            )

            "date", "datetime" -> Input(
                value,
                { onChange(it) },
                placeholder = def.placeholder.ifEmpty { if (def.type == "date") "YYYY-MM-DD" else "ISO timestamp" },
                enabled = !disabled,
            )

            "email" -> Input(
                value,
                { onChange(it) },
                placeholder = def.placeholder.ifEmpty { null }, keyboard = KeyboardType.Email, enabled = !disabled,
            )

            else -> Input(
                value,
                { onChange(it) },
                placeholder = def.placeholder.ifEmpty { null },
                enabled = !disabled,
            ) // text + other
        }
    }
}
