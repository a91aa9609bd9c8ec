/*
 * Shows the total withheld in bold after a Ksh prefix, above a monospace input whose text is kept
 * in the prn state.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Input

class CasualWhtFields internal constructor(
    private val total: Double,
    private val prn: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            buildAnnotatedString {
                append("Total withheld: ")
                // Only the amount is inside the bold span, and the label before it stays at the
                // default weight.
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Ksh " + ksh(total, 2)) }
            },
        )
        // Each edit writes straight into prn.value and the input reads it back, so the field
        // always shows exactly what the state holds.
        Field("iTax PRN / payment reference") { Input(prn.value, { prn.value = it }, mono = true) }
    }
}
