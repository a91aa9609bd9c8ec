/*
 * Shows the eTIMS settings held in a JSON object as one wrapping row: a pill for the "etims_mode"
 * value, then the "etims_tin" value after a "PIN" label in the mono face.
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
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Pill
import com.calrobex.bridgehr.ui.mono
import kotlinx.serialization.json.JsonObject

@Composable
fun EtimsStatus(x: JsonObject) {
    val m = str(x, "etims_mode")
    FlowRow(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only the exact mode "production" gets the ok tone and every other value gets warn; only
        // "simulate" is relabelled, and other modes are shown as given.
        Pill(tone = if (m == "production") "ok" else "warn", text = if (m == "simulate") "Simulation" else m,
            modifier = Modifier.align(Alignment.CenterVertically))
        Text(buildAnnotatedString {
            append(" · PIN "); withStyle(SpanStyle(fontFamily = mono, fontSize = 12.sp)) { append(str(x, "etims_tin")) }
        }, modifier = Modifier.align(Alignment.CenterVertically))
    }
}
