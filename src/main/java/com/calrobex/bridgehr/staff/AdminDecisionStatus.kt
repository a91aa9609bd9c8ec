/*
 * Shows a decision's status: a lone "pending" pill while undecided, or else a wrapping row with
 * the status pill, the decider's name and any reason. The OptIn is required because FlowRow is
 * experimental.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.has
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Pill
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Small
import kotlinx.serialization.json.JsonObject

internal val AdminDecisionStatus: @Composable (JsonObject) -> Unit = { a ->
    if (str(a, "status") == "pending") {
        Pill("pending")
    } else {
        // FlowRow lets the name text wrap below the pill when space runs out.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Pill(str(a, "status"))
            Small(
                str(a, "decided_by_name") + if (has(a, "reason")) ": " + str(a, "reason") else "",
                color = Qf.ink,
                modifier = Modifier.align(Alignment.CenterVertically),
            )
        }
    }
}
