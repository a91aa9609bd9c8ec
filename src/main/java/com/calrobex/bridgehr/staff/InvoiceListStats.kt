/*
 * Shows four summary stats over a list of invoice rows, each computed in its own pass over the
 * rows.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Stat
import kotlinx.serialization.json.JsonObject

private val invoiceListStats: @Composable (rows: List<JsonObject>) -> Unit =
    { rows ->
        Stat("Outstanding", ksh(rows.sumOf { if (isOpen(it)) num(it, "balance") else 0.0 }),
            "Ksh", tone = "warn")
        Stat("Overdue", "${rows.count { num(it, "days_overdue") > 0 && isOpen(it) }}", tone = "danger")
        Stat("Drafts", "${rows.count { str(it, "status") == "draft" }}")
        Stat("Awaiting KRA",
            "${rows.count { str(it, "etims_status") in setOf("queued", "rejected") && str(it, "status") != "draft" }}")
    }
