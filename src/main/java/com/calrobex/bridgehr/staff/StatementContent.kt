/*
 * Renders the statement card's Print button, which turns the rows captured at construction into
 * statement HTML and hands it to printHtml.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.printHtml
import kotlinx.serialization.json.JsonObject

/** Print button of the statement card: prints the statement of account for the current client. */
internal class StatementContent(
    private val app: Ctx,
    private val context: Context,
    private val rows: List<JsonObject>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) = with(scope) {
        // The name comes from the client whose id matches app.client, falling back to
        // app.me.clientName. The title adds the name only when it is non-empty, so the name Acme
        // gives "Statement of account Acme".
        Btn("Print", onClick = {
            val client = app.clients.firstOrNull { it.id == app.client }
            val name = client?.label ?: app.me.clientName
            printHtml(
                context,
                statementHtml(name, rows),
                "Statement of account" + if (name.isNotEmpty()) " $name" else "",
            )
        })
    }
}
