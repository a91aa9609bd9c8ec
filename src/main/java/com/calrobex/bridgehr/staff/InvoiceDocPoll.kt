package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.DataState
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

@Composable
fun InvoiceDocPoll(data: JsonObject?, d: DataState, stk: MutableState<Boolean>) {
    // Reloads the document every 2 s while stk is set and data is present.
    LaunchedEffect(data, stk.value) {
        if (stk.value && data != null) while (true) {
            // The wait comes before each load, so the first reload happens 2 s after polling
            // starts.
            delay(2000); d.load()
        }
    }
}
