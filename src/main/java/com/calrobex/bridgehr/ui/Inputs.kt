package com.calrobex.bridgehr.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.str
import kotlinx.serialization.json.JsonObject

/** [Field] with its help line passed as hint. */
@Composable
fun Field(label: String, error: String? = null, hint: String, content: @Composable () -> Unit) =
    Field(label, error, help = hint, content = content)

/** [Field] in the profile form's shape: label, the field's key, help, error. */
@Composable
fun Field(label: String, key: String?, help: String?, error: String?, content: @Composable () -> Unit) =
    Field(label, error, help, content)

/** A labelled text input in one call: [leading] goes before the input. */
@Composable
fun Field(leading: @Composable () -> Unit, label: String, placeholder: String?, value: String, onChange: (String) -> Unit, help: String? = null) =
    Field(label, null, help) { leading(); Input(value, onChange, placeholder = placeholder) }

/** Multi-line text input. */
@Composable
fun TextArea(value: String, onChange: (String) -> Unit, placeholder: String? = null, enabled: Boolean = true, multi: Boolean = true, autoFocus: Boolean = false) =
    Input(value, onChange, if (multi) Modifier.heightIn(min = 96.dp) else Modifier, placeholder = placeholder,
        enabled = enabled, multiline = multi, autoFocus = autoFocus)

/** The closed look of every picker: the chosen text (or a faint placeholder) and a caret. */
@Composable
internal fun PickBox(text: String?, placeholder: String?, enabled: Boolean, invalid: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().boxed(9.dp, if (invalid) Qf.danger else Qf.line).clickable(enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text is faint both when nothing is chosen and when the picker is disabled.
        Text(text ?: placeholder ?: "Choose…", Modifier.weight(1f), color = if (text == null || !enabled) Qf.inkFaint else Qf.ink,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("▾", color = Qf.inkFaint)
    }
}

/** Drop-down of (value, label) pairs. */
@Composable
fun Select(value: String?, options: List<Pair<String, String>>, onChange: (String) -> Unit, placeholder: String? = null, enabled: Boolean = true) =
    SelectMenu(value, options, onChange, placeholder, enabled, false)

/** [Select] with its onChange as a trailing lambda. */
@Composable
fun Select(value: String?, options: List<Pair<String, String>>, onChange: (String) -> Unit) =
    Select(value, options, onChange, null)

/**
 * Select always passes invalid = false; only RefSelect can mark the box as invalid.
 */
@Composable
private fun SelectMenu(value: String?, options: List<Pair<String, String>>, onChange: (String) -> Unit, placeholder: String?, enabled: Boolean, invalid: Boolean) {
    var open by remember { mutableStateOf(false) }
    Box {
        // A value that matches no option (for example, while the options are still loading) shows
        // the placeholder.
        PickBox(options.firstOrNull { it.first == value }?.second, placeholder, enabled, invalid) { open = true }
        DropdownMenu(open, { open = false }) {
            options.forEach { (v, l) ->
                DropdownMenuItem({ SelectOptionText(v, value ?: "", l) }, { open = false; onChange(v) })
            }
        }
    }
}

/** Picker over the rows of the record resource [resource], scoped to [tenant] when it is not 0. */
@Composable
fun RefSelect(resource: String, tenant: Int, value: Int, onChange: (Int) -> Unit, enabled: Boolean = true, invalid: Boolean = false,
              cacheKey: String? = null, placeholder: String? = null) {
    // cacheKey is passed as a reload key, so changing it fetches the rows again even when the path
    // is unchanged.
    val d = rememberData(cq("/v1/r/$resource", tenant), cacheKey)
    // Options are rebuilt only when the loaded data changes. Ids become strings because SelectMenu
    // matches values as strings.
    val options = remember(d.data) { (d.rows ?: emptyList()).map { it.int("id").toString() to rowName(it) } }
    // 0 means nothing is chosen and shows the placeholder. Option values are always the numeric
    // ids, so toInt() gets the chosen id back.
    SelectMenu(if (value != 0) value.toString() else null, options, { onChange(it.toInt()) }, placeholder, enabled, invalid)
}

/** [RefSelect] with its onChange as a trailing lambda. */
@Composable
fun RefSelect(resource: String, tenant: Int, value: Int, onChange: (Int) -> Unit) =
    RefSelect(resource, tenant, value, onChange, true)

// A record's display name: its name-like field, else the person's names, else its id.
private fun rowName(r: JsonObject): String =
    listOf("name", "label", "title", "number", "code").map { r.str(it) }.firstOrNull { it.isNotEmpty() }
        ?: "${r.str("first_name")} ${r.str("last_name")}".trim().ifEmpty { "#" + r.int("id") }

/** Company picker over [Ctx.clients]; unless [required], "—" (0) clears it; [compact] leaves out each company's sub line. */
@Composable
fun ClientSelect(value: Int = 0, onChange: ((Int) -> Unit)? = null, required: Boolean = false, compact: Boolean = false) {
    val clients = LocalApp.current.clients
    // The "—" option carries "0", so choosing it reports 0 through the same toInt() path as a real
    // company.
    val options = (if (required) emptyList() else listOf("0" to "—")) +
        clients.map { it.id.toString() to if (compact || it.sub.isEmpty()) it.label else "${it.label} · ${it.sub}" }
    // With no onChange a pick reports nothing, and the shown value stays whatever the caller
    // passes in.
    Select(if (value != 0) value.toString() else null, options, { onChange?.invoke(it.toInt()) }, "Choose a company…")
}

/** Date as yyyy-MM-dd; [default] is shown while it is empty. */
@Composable
fun DateInput(value: String? = null, onChange: ((String) -> Unit)? = null, default: String? = null, enabled: Boolean = true) =
    Input(value ?: "", onChange, placeholder = default ?: "YYYY-MM-DD", enabled = enabled)

/** Time of day as HH:mm. */
@Composable
fun TimeInput(value: String?, onChange: (String) -> Unit, enabled: Boolean = true) =
    Input(value ?: "", onChange, placeholder = "HH:MM", enabled = enabled)

/** [TimeInput] with its onChange as a trailing lambda. */
@Composable
fun TimeInput(value: String?, onChange: (String) -> Unit) = TimeInput(value, onChange, true)

/** Month as yyyy-MM. */
@Composable
fun MonthInput(value: String = "", onChange: ((String) -> Unit)? = null) =
    Input(value, onChange, placeholder = "YYYY-MM")

/** Check box with its label and an optional second line. */
@Composable
fun Check(checked: Boolean, onChange: (Boolean) -> Unit, label: String, enabled: Boolean = true, sub: String? = null) {
    // The whole row toggles the box. The Checkbox also gets onChange itself, so a tap on the box
    // works too.
    Row(Modifier.clickable(enabled) { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange, enabled = enabled, colors = CheckboxDefaults.colors(checkedColor = Qf.accent))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = if (enabled) Qf.ink else Qf.inkFaint, fontSize = 14.sp)
            // The second line appears only when sub is non-empty.
            if (!sub.isNullOrEmpty()) Text(sub, color = Qf.inkFaint, fontSize = 12.5.sp)
        }
    }
}
