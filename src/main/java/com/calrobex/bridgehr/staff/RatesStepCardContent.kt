/*
 * A composable function object over ColumnScope that lays out the rate step from the values handed
 * to its constructor, keeping no state of its own. The same sampleState goes to both the grid
 * helper and the flow helper, so they work on one shared Sample. Reading errState.value inside
 * invoke makes the card recompose whenever the error text changes.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.FormGrid

import kotlinx.serialization.json.JsonObject

// Rates step card: form grid, flow row, error banner and, when present, the sample slip
    internal class RatesStepCardContent(
        private val p: JsonObject?,
        private val r: JsonObject,
        private val month: String,
        private val sampleState: MutableState<Sample>,
        private val monthEnd: String,
        private val errState: MutableState<String>,
    ) : @Composable (ColumnScope) -> Unit {
        @Composable
        override fun invoke(scope: ColumnScope) {
            FormGrid {
                 rateFormGridContent(sampleState, monthEnd)
            }
            FlowRow(
                Modifier.padding(top = 2.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) { rateFlowContent(sampleState) }
            // An empty string means no error, so the banner appears only once errState holds some
            // text.
            if (errState.value.isNotEmpty()) Banner(errState.value, "danger")
            // The slip is drawn only when p is non-null; r and month are passed through unchanged.
            p?.let { SampleSlip(it, r, month) }
        }
    }
