/*
 * Shows the M-Pesa settings from a JSON object as one wrapping row: a pill for "mpesa_mode", then
 * the "paybill" value in a semibold mono face.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Pill
import com.calrobex.bridgehr.ui.mono
import kotlinx.serialization.json.JsonObject

@Composable
fun MpesaStatus(x: JsonObject) {
    val m = str(x, "mpesa_mode")
    // The 4dp vertical spacing only matters once the row wraps and the paybill text drops below
    // the pill.
    FlowRow(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The tone is ok only for "production" and warn for anything else; only "simulate" gets
        // the longer "no real money" label, and any other mode shows as given.
        Pill(tone = if (m == "production") "ok" else "warn", text = if (m == "simulate") "Simulation (no real money)" else m,
            modifier = Modifier.align(Alignment.CenterVertically))
        Text(buildAnnotatedString {
            // Paybill in the mono face.
            append(" · paybill "); withStyle(SpanStyle(fontFamily = mono, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)) { append(str(x, "paybill")) }
        }, modifier = Modifier.align(Alignment.CenterVertically))
    }
}
