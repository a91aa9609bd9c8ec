package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.TCell

import kotlinx.serialization.json.JsonObject

// A row's payee name, kind, KRA pin, and, when no client is selected, the client name.
internal class CasualPaymentsRowCell(private val app: Ctx) {
    @Composable
    operator fun invoke(r: JsonObject) {
        // The client name is appended only when no client is selected, because rows from several
        // clients are then mixed together.
        TCell(str(r, "payee_name"),
            sub = label(str(r, "payee_kind")) + " · " + str(r, "kra_pin") + (if (app.client == 0) " · " + str(r, "client_name") else ""))
    }
}
