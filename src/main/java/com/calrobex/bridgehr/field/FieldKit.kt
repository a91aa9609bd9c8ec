package com.calrobex.bridgehr.field

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Qf

/** The field app's card. */
@Composable
internal fun FCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) = Card(title, content = content)

/** A list row: label, a middle line and a right-hand value. */
@Composable
internal fun FRow(label: String, middle: String, right: String, bold: Boolean = false, color: Color? = null) {
    // The label is bold only when bold is set. The right-hand value is at least SemiBold.
    val w = if (bold) FontWeight.Bold else FontWeight.Normal
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Qf.ink, fontSize = 14.sp, fontWeight = w)
        // With an empty middle the column is left out, so the label takes the spare width.
        if (middle.isNotEmpty()) Text(middle, Modifier.weight(1.4f), color = Qf.inkSoft, fontSize = 13.sp)
        // A null colour falls back to ink.
        Text(right, color = color ?: Qf.ink, fontSize = 14.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold)
    }
}

/** A notice ("warn", "ok", "danger" or plain), with an optional button. */
@Composable
internal fun ColumnScope.Note(text: String, tone: String?, action: Pair<String, () -> Unit>? = null) = Banner(tone ?: "info") {
    Text(text, fontSize = 13.5.sp)
    // The button runs its action without closing or hiding the notice.
    action?.let { (t, go) -> Btn(t, small = true) { go() } }
}

/** Attendance and request status → colour. */
internal fun String.statusColor(): Color = when (this) {
    "present", "approved" -> Qf.ok
    "late", "pending", "flagged" -> Qf.warn
    "absent", "rejected" -> Qf.danger
    "leave" -> Qf.leave
    else -> Qf.inkFaint
}
