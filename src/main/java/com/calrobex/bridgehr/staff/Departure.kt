/*
 * Builds the dialog for archiving a staff record, plus small helpers that record views share:
 * remembering the last tab, running an action, getting today's date in Nairobi time, and drawing a
 * framed thumbnail. Departure sets up its form state once from the row. It shows a summary and
 * fields inside Modal, and passes the same state holders to departureContent, departureGrid and
 * departureDetails, so the fields and the dialog footer read and write one shared set of values.
 * recordViewAct runs an action through ctx.act and clears the dialog only when the action
 * succeeds.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.date
import com.calrobex.bridgehr.has
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Modal
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Picture
import com.calrobex.bridgehr.ui.display
import com.calrobex.bridgehr.ui.LocalApp
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

/**
 * Lives at file level, outside composition, so a resource's last tab outlives the screen that set
 * it; a later tab for the same resource name overwrites the earlier one.
 */
private val lastTab = HashMap<String, String>() // remember last tab per resource

/**
 * Stores the tab in lastTab under def.name before setting state, so the choice is kept even after
 * state itself is dropped.
 */
fun recordViewSetTab(
    def: ResourceDef,
    state: MutableState<String>,
    tab: String,
) {
    lastTab[def.name] = tab
    state.value = tab
}

// Runs the action; on success clears the dialog, then calls onDone or reloads the data.
suspend fun recordViewAct(
    ctx: Ctx,
    state: DataState,
    dialog: MutableState<String>,
    label: String,
    onDone: (() -> Unit)? = null,
    fn: suspend () -> Unit,
) {
    // When ctx.act returns false, the dialog key and the data stay unchanged, so the dialog stays
    // open.
    if (ctx.act(label, fn)) {
        dialog.value = ""
        // onDone replaces the reload rather than running before it, so a caller that passes onDone
        // must refresh the data itself.
        if (onDone != null) onDone() else state.reload()
    }
}

/**
 * Passes no onDone, so a successful action always ends with state.reload().
 */
suspend fun act(ctx: Ctx, state: DataState, dialog: MutableState<String>, label: String, fn: suspend () -> Unit) =
    recordViewAct(ctx, state, dialog, label, null, fn)
/**
 * Uses a fixed zone instead of the device zone: Nairobi is UTC+3, so after 21:00 UTC this already
 * returns the next day's date.
 */
fun todayEAT(): String = LocalDate.now(ZoneId.of("Africa/Nairobi")).toString()

@Composable
internal fun Departure(
    row: JsonObject,
    name: String,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    val ctx = LocalApp.current
    // Counts as departed only when status is exactly "exited" and an exit_date is also present.
    val left = str(row, "status") == "exited" && has(row, "exit_date")
    // take(10) keeps the first ten characters of the stored value to match the yyyy-MM-dd form of
    // todayEAT(); remember means later changes to row do not reset the value.
    val exitDate = remember { mutableStateOf(if (left) str(row, "exit_date").take(10) else todayEAT()) }
    val reason = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val errs =
        remember {
            mutableStateOf(
                emptyMap<String, String>(),
            )
        }
    Modal(
        "Archive $name",
        onClose,
        false,
        departureContent(onClose, ctx, row, name, onDone, exitDate, reason, note, errs),
    ) {
        // For departed staff, the text starts with the exit date and, if one is set, the exit
        // reason in parentheses.
        val sub =
            (
                if (left) {
                    "$name left on ${
                        date(str(
                            row,
                            "exit_date",
                        ))
                    }${if (has(row, "exit_reason")) " (${str(row, "exit_reason")})" else ""}. "
                } else {
                    ""
                }
            ) +
                "Archiving hides them from lists and pickers and closes their app login. " +
                "Their record, payslips and P9 are kept, and you can restore them from the Archived tab."

        Text(sub)

        FormGrid(
            content =
                departureGrid(
                    errs,
                    exitDate,
                    left,
                    row,
                    reason,
                ),
        )
        Field("Details", null, null, null, departureDetails(note))
    }
}
@Composable
fun SheetPic(
    url: String?,
    fallback: String,
    onTap: (() -> Unit)?,
) {
    val shape = RoundedCornerShape(10.dp)
    var m =
        Modifier.size(96.dp).clip(shape).background(Qf.surface2).border(1.dp, Qf.line, shape)
    // Adds clickable only when onTap is given, so a picture that cannot be tapped gets no click
    // handling.
    if (onTap != null) m = m.clickable(onClick = onTap)
    Box(m, contentAlignment = Alignment.Center) {
        Picture(
            url,
            Modifier
                .fillMaxSize()
                .background(if (url != null) Color.White else Qf.surface2),
            ContentScale.Fit,
        ) {
            Text(
                fallback,
                color = Qf.inkFaint,
                fontWeight = FontWeight.Bold,
                fontSize = 28.sp,
                fontFamily = display,
            )
        }
    }
}
