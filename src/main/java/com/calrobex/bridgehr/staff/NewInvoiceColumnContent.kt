/*
 * Renders the form for a new invoice draft: a tenant picker and a due-date field on top, then one
 * bordered card per invoice line, then an "Add line" button. All data lives in state objects owned
 * by the caller, and this composable reads them and writes user edits straight back. Each card
 * sends its edits to newInvoiceUpd along with the line's key and a copy transform, so lines are
 * addressed by key rather than by position. New lines take their key from seqState, which is
 * bumped before each insert.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.CloseX
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.RefSelect
import com.calrobex.bridgehr.ui.boxed

// ── NewInvoice ───────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.NewInvoiceColumnContent(
    tenantState: MutableIntState,
    dueState: MutableState<String>,
    lines: SnapshotStateList<MoneyInvLine>,
    seqState: MutableLongState,
) {
    // The property delegates route reads and writes through the caller's state holders, so the
    // assignments in the callbacks below update the shared state and recompose whatever reads it.
    var tenant by tenantState
    var due by dueState
    var seq by seqState
    FormGrid {
        RefSelect("people", 0, tenant, { tenant = it }, placeholder = "Tenant…")
        Input(due, { due = it }, label = "Due date")
    }
    Column(
        Modifier.fillMaxWidth().padding(top = 2.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Wrapping each card in key(line.key) ties the composition state of its fields to the line
        // rather than to its slot in the list, so removing a middle line does not shift remembered
        // field state onto its neighbour.
        lines.forEach { line ->
            key(line.key) {
                Column(
                    Modifier.fillMaxWidth().boxed(8.dp).padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Box(
                            Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // This callback and the ones below capture line.key, not an index, so
                            // an edit still reaches the right line after earlier lines are
                            // deleted.
                            RefSelect(
                                "bill-items",
                                0,
                                line.itemId,
                                { id -> newInvoiceUpd(lines, line.key) { it.copy(itemId = id) } },
                                placeholder = "Service…",
                            )
                        }
                        CloseX {
                            // Removes only the first line carrying this key
                            val index = lines.indexOfFirst { it.key == line.key }
                            // The guard covers a line that is already gone from the list:
                            // indexOfFirst then returns -1, and removeAt(-1) would throw.
                            if (index >= 0) lines.removeAt(index)
                        }
                    }
                    Input(
                        line.description,
                        { v -> newInvoiceUpd(lines, line.key) { it.copy(description = v) } },
                        label = "Description",
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Input(
                            line.qty,
                            { v -> newInvoiceUpd(lines, line.key) { it.copy(qty = v) } },
                            Modifier.width(90.dp),
                            "Qty",
                            keyboard = KeyboardType.Decimal,
                        )
                        Input(
                            line.unitPrice,
                            { v -> newInvoiceUpd(lines, line.key) { it.copy(unitPrice = v) } },
                            Modifier.weight(1f),
                            "Unit price",
                            keyboard = KeyboardType.Decimal,
                        )
                    }
                }
            }
        }
        // remember keeps one lambda instance across recompositions, so Btn receives the same
        // onClick each time.
        val addLine: suspend () -> Unit = remember {
            {
                // Incrementing first makes the new key one past the last value issued. With seq at
                // 3, the line is added with key 4 and seq is left at 4.
                seq += 1
                lines.add(MoneyInvLine(key = seq))
            }
        }
        Btn("Add line", primary = true, onClick = addLine)
    }
}
