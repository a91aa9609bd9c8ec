/*
 * Renders the wizard's current page: the finish screen when cur is "finish", otherwise the step's
 * banner and keyed body; Finish's callback writes into at, and the step body's callback reloads
 * dataState.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.DataState
import kotlinx.serialization.json.JsonObject

@Composable
fun SetupWizardBody(cur: String, st: JsonObject, clientId: Int, step: JsonObject?,
    next: suspend (String) -> Unit, dataState: DataState, at: MutableState<String>) {
    // Any other cur with a null step renders nothing.
    if (cur == "finish") Finish(st, clientId) { at.value = it }
    else if (step != null) {
        Banner(str(step, "why"))
        // Keyed by step so each step's body keeps its own state
        key(str(step, "key")) {
            StepBody(str(st, "scope"), step, clientId, next) { dataState.reload() }
        }
    }
}
