package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Card content: the step list; picking a step moves the wizard to it. */
@Composable
fun ColumnScope.SetupWizardSteps(steps: List<JsonObject>, cur: String, complete: Boolean,
    at: MutableState<String>) {
    // Picking a step only changes the shared current step; nothing is saved here.
    StepList(steps, cur, complete) { at.value = it }
}
