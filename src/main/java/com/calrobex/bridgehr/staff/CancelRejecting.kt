/*
 * Closes the reject form by clearing the row being rejected, leaving the note as it is.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

suspend fun cancelRejecting(
    rejecting: MutableState<JsonObject?>,
) {
        rejecting.value = null
    }
