/*
 * Renders the last working day and exit reason inputs, which write into state shared with
 * DepartureActions. Field errors come from errs under the same keys the archive request sends.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.has
import com.calrobex.bridgehr.ui.DateInput
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Select
import kotlinx.serialization.json.JsonObject

internal class DepartureFields(
    private val errs: MutableState<Map<String, String>>,
    private val exitDate: MutableState<String>,
    private val left: Boolean,
    private val row: JsonObject,
    private val reason: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Field(
            "Last working day *",
            errs.value["exit_date"],
            "Their final payroll pays them up to this day.",
        ) {
            DateInput(exitDate.value, { exitDate.value = it }, default = todayEAT())
        }

        Field("Reason", errs.value["exit_reason"]) {
            Select(
                reason.value,
                listOf("" to if (left && has(row, "exit_reason")) "Keep the reason on file" else "—") + EXIT_REASONS.map { it to it },
                { reason.value = it },
            )
        }
    }

}

internal fun departureGrid(errs: MutableState<Map<String, String>>, exitDate: MutableState<String>, left: Boolean, row: JsonObject,
    reason: MutableState<String>): @Composable () -> Unit = { DepartureFields(errs, exitDate, left, row, reason)() }
