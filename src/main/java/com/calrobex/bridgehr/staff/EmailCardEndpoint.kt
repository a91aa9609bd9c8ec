/*
 * Shows the mail endpoint as one line, "host:port · sec". The host and port come from data, and
 * sec is passed in as it stands.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.MonoText
import kotlinx.serialization.json.JsonObject

private class EmailCardEndpoint(
    private val data: JsonObject,
    private val sec: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MonoText("${str(data, "host")}:${str(data, "port")} · $sec")
    }
}
