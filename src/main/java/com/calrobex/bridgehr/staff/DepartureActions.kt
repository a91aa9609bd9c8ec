/*
 * Builds the Cancel and Archive buttons of the departure dialog. Archive posts the exit date,
 * reason and note, held in MutableState shared with the field composables, to the employee's
 * archive endpoint, so values are read at click time. On success it shows a toast and then calls
 * onDone; on failure it routes errors to the fields or to a toast.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ApiError
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

/**
 * Holds no state of its own, so recreating it on each composition loses nothing.
 */
internal class DepartureActions(
    private val onClose: () -> Unit,
    private val app: Ctx,
    private val row: JsonObject,
    private val name: String,
    private val onDone: () -> Unit,
    private val exitDate: MutableState<String>,
    private val reason: MutableState<String>,
    private val note: MutableState<String>,
    private val errs: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        Btn("Cancel") { onClose() }
        Btn("Archive", "primary") {
            try {
                app.api.post(
                    "/v1/r/employees/${int(row, "id")}/archive",
                    jo("exit_date" to exitDate.value, "exit_reason" to reason.value, "note" to note.value),
                )
                app.toast("$name archived.")
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Field-level validation errors go next to their inputs; anything else is shown as a toast.
                if (e is ApiError && e.fields.isNotEmpty()) errs.value = e.fields else app.toast(errorText(e), "danger")
            }
        }
    }

}

/**
 * Wraps the class as a FlowRowScope lambda, building a new DepartureActions each time the lambda
 * runs.
 */
internal fun departureContent(onClose: () -> Unit, app: Ctx, row: JsonObject, name: String, onDone: () -> Unit, exitDate: MutableState<String>,
    reason: MutableState<String>, note: MutableState<String>, errs: MutableState<Map<String, String>>): @Composable FlowRowScope.() -> Unit =
    { with(DepartureActions(onClose, app, row, name, onDone, exitDate, reason, note, errs)) { invoke() } }
