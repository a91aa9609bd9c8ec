/*
 * Shows three Ksh totals for withholding tax on fee invoices: the whole amount withheld, the part
 * with certificates received and the part still awaited.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Stat
import kotlinx.serialization.json.JsonObject

@Composable
fun FeeWhtStats(whose: String, rows: List<JsonObject>) {
    val awaiting = feeWhtSum(rows, "awaiting")
    val certified = feeWhtSum(rows, "certified")
    // The headline is the sum of the two status totals above, so it always equals the second stat
    // plus the third.
    Stat("WHT withheld from fees", ksh(awaiting + certified),
        "Ksh, 5% of fees (never of staff costs)")
    Stat("Certificates received", ksh(certified),
        "Ksh, claimable against $whose income tax", "ok")
    Stat("Certificates awaited", ksh(awaiting),
        "Ksh on ${rows.count { str(it, "wht_status") == "awaiting" }} invoice(s)", "warn")
}
