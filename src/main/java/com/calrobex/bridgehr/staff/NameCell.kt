/*
 * Fills a TCell with a staff row's name and a subtitle made from its staff number.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.TCell
import kotlinx.serialization.json.JsonObject

@Composable
fun NameCell(r: JsonObject, app: Ctx) {
    // When app.client is 0, the subtitle also gets " · " and the client_name.
    TCell(
        str(r, "name"),
        "${str(r, "staff_no")}${if (app.client == 0) " · ${str(r, "client_name")}" else ""}",
    )
}
