package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.Qf
import kotlinx.serialization.json.JsonObject

/**
 * The leave days field: plain text for unpaid leave, which has no limit, and
 * an input for every other type. Edits are kept in daysState, keyed by the
 * leave type's id.
 */
@Composable
fun LeaveDaysField(lt: JsonObject, daysState: MutableState<Map<Int, String>>) {
    val id = int(lt, "id")
    when {
        // Unpaid leave is read-only, so it never gets an entry in daysState.
        str(lt, "code") == "UL" ->
            Text("Unpaid, no limit", color = Qf.inkFaint)
        else -> {
            // An edit for this id wins over the saved days_per_year, even when the edit is empty.
            val v = daysState.value[id] ?: jsText(lt["days_per_year"])
            // Keyed on id so each row keeps a handler bound to its own leave type.
            val onChange = remember(id) { { x: String -> daysState.value = daysState.value + (id to x) } }
            Input(v, onChange, Modifier.width(100.dp), keyboard = KeyboardType.Decimal)
        }
    }
}
