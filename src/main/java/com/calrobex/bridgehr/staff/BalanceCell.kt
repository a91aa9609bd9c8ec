/*
 * Renders the value stored under key c in a staff row's balances object, and shows its name on
 * tap.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calrobex.bridgehr.fmt
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.obj
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

@Composable
fun BalanceCell(r: JsonObject, app: Ctx, c: String) {
    // This is null when the row has no balances object or no entry for c, and the cell then shows
    // a dash.
    val b = obj(r, "balances")?.let { obj(it, c) }
    if (b != null) Text(fmt(num(b, "balance"), 1), Modifier.clickable { app.toast(str(b, "name")) }) else Text("—")
}
