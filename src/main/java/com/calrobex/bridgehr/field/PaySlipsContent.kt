/*
 * Renders a payslip list from shared state, with one status line for the error, loading and empty
 * cases. Rows come from rows and failures from err. Tapping a row launches loadPayLine in the
 * caller's scope with the api, that row and the open state, so the caller owns all three states
 * and the coroutine lifetime.
 */
package com.calrobex.bridgehr.field

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.monthName
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Muted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Holds no state of its own: everything shown or changed lives in the MutableState objects passed
 * in, so recomposition follows their changes.
 */
class PaySlipsContent(
    private val rows: androidx.compose.runtime.MutableState<List<JsonObject>?>,
    private val err: androidx.compose.runtime.MutableState<String>,
    private val scope: CoroutineScope,
    private val api: Api,
    private val open: androidx.compose.runtime.MutableState<JsonObject?>,
) {
    @Composable
    fun ColumnScope.Content() {
        val list = rows.value
        when {
            // The error case is checked before the loading case, so a null list with a non-empty
            // err shows the error; swapped, "Loading…" would always win.
            list == null && err.value.isNotEmpty() -> Muted("Couldn't load payslips. ${err.value}")
            list == null -> Muted("Loading…")
            // Here list is smart-cast to non-null, so only an empty, loaded list reaches this
            // branch.
            list.isEmpty() -> Muted("No payslips yet.")
        }
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // Re-reads rows.value, so a null list draws no rows and only the status line appears.
            rows.value?.forEach { p ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Each tap starts its own coroutine, so repeated taps run loadPayLine more
                        // than once.
                        scope.launch { loadPayLine(api, p, open) }
                    }
                        .drawBehind { drawLine(Color(0xFFECEBF4), Offset(0f, size.height), Offset(size.width, size.height), 1f) }
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) takes the free width, which pushes the amount to the row's right
                    // edge.
                    Text(monthName(str(p, "period")), fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // The net figure goes through num then ksh and is prefixed with "Ksh".
                    Text("Ksh " + ksh(num(p, "net")), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
