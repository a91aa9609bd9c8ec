/*
 * Builds the "Try:" chip row for a flow layout, where each fixed figure becomes an outlined button
 * that writes that figure into the shared Sample's gross field and keeps its other fields.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Small

/**
 * "What's your pay?" Try: chip row. Each chip fills the gross salary with a
 * sample figure.
 */
fun ratesStepChips(v: MutableState<Sample>): @Composable FlowRowScope.() -> Unit = {
    Small("Try:", modifier = Modifier.align(Alignment.CenterVertically))
    for (s in listOf("15000", "30000", "50000", "100000", "250000", "1000000")) {
        // The label is formatted from the parsed number, but gross stores the raw digit string,
        // e.g. "50000".
        Btn(s.toDouble().ksh(), outline = true) { v.value = v.value.copy(gross = s) }
    }
}
/**
 * Invokes the built lambda with this FlowRowScope as receiver.
 */
@Composable fun FlowRowScope.rateFlowContent(v: MutableState<Sample>) = ratesStepChips(v)(this)
