/*
 * Records a return as filed through app.act; only if that reports success are the file and
 * reference states cleared and the data reloaded.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import kotlinx.serialization.json.JsonObject

suspend fun saveStatutoryReturn(app: Ctx, dataState: DataState, record: JsonObject, kind: String, amount: Double, refState: MutableState<String>, fileState: MutableState<Triple<JsonObject, String, Double>?>) {
    val saved = app.act("Return recorded as filed.", recordReturn(app, record, kind, amount, refState))
    // On failure, both states keep their values.
    if (saved) {
        setStatutoryFile(fileState, null)
        setStatutoryRef(refState, "")
        dataState.reload()
    }
}
