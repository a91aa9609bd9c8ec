/*
 * Renders leave balances as small cards from a JSON object whose values each describe one leave
 * type. It only reads the shared balances state, so the cards show whatever was last stored there.
 */
package com.calrobex.bridgehr.field

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrobex.bridgehr.fmt
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.display

import kotlinx.serialization.json.JsonObject

/**
 * A null state yields no rows, and values that are not JSON objects are dropped; for example, five
 * types with entitlement above zero give rows of two, two and one.
 */
@Composable
internal fun ColumnScope.LeaveTabBalanceCards(balances: MutableState<JsonObject?>) {
    // Balance cards, two per row; leave types without entitlement are hidden.
    balances.value?.values.orEmpty()
        .filterIsInstance<JsonObject>()
        .filter { num(it, "entitlement") > 0 }
        .chunked(2)
        .forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each card takes an equal weight, so two cards split the row evenly after the 8dp
                // gap.
                pair.forEach { b ->
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Qf.surface2)
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    ) {
                        // The balance is the large figure, and the name sits under it in smaller,
                        // softer text.
                        Text(fmt(num(b, "balance"), 1), fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = display)
                        Text(str(b, "name"), color = Qf.inkSoft, fontSize = 12.sp)
                    }
                }
                // Keeps a lone card at half width.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
}
