/*
 * Describes a stat button and draws one cell of a button row. The SmartBtn class only holds a key,
 * icon, label, optional title and link, and a value slot. The composable of the same name does not
 * read that class: it takes icon, label, title and value as separate arguments, plus an active
 * flag and a click handler.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.ui.ModIcon
import com.calrobex.bridgehr.ui.Qf

/** One stat button in the row; [value] renders its value. */
internal class SmartBtn(
    val key: String, val icon: String, val label: String,
    val title: String? = null, val link: String? = null, val value: @Composable () -> Unit,
)

/** One cell of the button row: the icon and [value], the label beneath, tinted while [active]; [title] describes it. */
@Composable
internal fun SmartBtn(icon: String, label: String, title: String?, active: Boolean, onClick: () -> Unit, value: @Composable () -> Unit = {}) {
    // Background and clickable come before padding, so the tint and the touch area both cover the
    // padded cell. The content description is set only when title is non-null.
    Column(Modifier.background(if (active) Qf.goldSoft else Qf.surface).clickable(onClick = onClick)
        .semantics { if (title != null) contentDescription = title }.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The icon sits before the value slot. Value defaults to an empty lambda, which leaves
            // the icon alone in the row.
            ModIcon(icon, 18.dp, if (active) Qf.goldInk else Qf.inkSoft)
            value()
        }
        // The label colour follows active, just as the background and icon do, so all three switch
        // together.
        Text(label, color = if (active) Qf.ink else Qf.inkSoft, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)
    }
}
