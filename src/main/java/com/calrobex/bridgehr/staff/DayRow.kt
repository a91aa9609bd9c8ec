/*
 * Draws one 18dp square per entry of the row's `days` array, spaced 2dp apart and top-aligned,
 * passing each day's status and a day-of-month label; tapping a square sends that day's `dayTip`
 * text to `Ctx.toast`.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.arr
import com.calrobex.bridgehr.day
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

/**
 * Row of day squares built from `days`; tapping a square shows its tip as a toast.
 */
@Composable
fun DayRow(app: Ctx, r: JsonObject) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        for (day in r.arr("days")) {
            // The label is blank when `day()` yields null for the `date` string; for example, a
            // date falling on the 7th shows "7".
            DaySquare(
                status = day.str("status"),
                size = 18.dp,
                label = day.str("date").day()?.dayOfMonth?.toString() ?: "",
                onTap = { app.toast(dayTip(day)) },
            )
        }
    }
}
