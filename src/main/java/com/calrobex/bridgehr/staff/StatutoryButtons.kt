/*
 * Adds Cancel and Save buttons to a flow row for a statutory return: Cancel runs cancelStatutory
 * on the file state, and Save records the return through saveStatutoryReturn.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import kotlinx.serialization.json.JsonObject

@Composable
fun FlowRowScope.StatutoryButtons(app: Ctx, record: JsonObject, kind: String, amount: Double, dataState: DataState, fileState: MutableState<Triple<JsonObject, String, Double>?>, refState: MutableState<String>) {
    // Created on first composition and reused on every recomposition after that.
    val cancel = remember { suspend { cancelStatutory(fileState) } }
    Btn("Cancel", onClick = cancel)
    // Rebuilt when app, record, kind, amount or dataState change, so Save sends current values;
    // refState is read only when the save runs, so the latest typed reference is used.
    val save = remember(app, record, kind, amount, dataState) { suspend { saveStatutoryReturn(app, dataState, record, kind, amount, refState, fileState) } }
    Btn("Save", "primary", onClick = save)
}
