/*
 * Multi-line note input whose text lives in the caller's note state, which DepartureActions sends
 * as "note".
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.TextArea

internal class NoteField(
    private val note: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        TextArea(
            note.value,
            { note.value = it },
            "Optional: notice given, handover, anything to remember",
        )
    }

}

internal fun departureDetails(note: MutableState<String>): @Composable () -> Unit = { NoteField(note)() }
