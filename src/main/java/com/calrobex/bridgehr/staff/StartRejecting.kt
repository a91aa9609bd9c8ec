/*
 * Opens the reject form for row r with an empty note.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

suspend fun startRejecting(
    note: MutableState<String>,
    rejecting: MutableState<JsonObject?>,
    r: JsonObject,
) {
        // Clearing the note first keeps an earlier row's note from carrying over.
        note.value = ""
        rejecting.value = r
    }
