/*
 * Renders five remittance tiles, one per levy, from totals the caller has already summed. Each
 * RemitTile call gets an agency, a label, an amount and a description, and most also get a list of
 * labelled parts.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.num

import kotlinx.serialization.json.JsonObject

@Composable
internal fun StatRemitTiles(
    tPaye: Double, payers: Int, rows: List<JsonObject>, tTax: Double, tRelief: Double,
    tIns: Double, tShif: Double, shifRate: Double, shifMin: Double, atMin: Int,
    tNssf: Double, tEr: Double, nssfR: JsonObject?, tT1: Double, tT2: Double,
    tEt1: Double, tEt2: Double, tAhl: Double, tErAhl: Double, ahlR: JsonObject?,
    tNita: Double, rt: JsonObject,
) {
    // Reliefs are negated so they read as reductions from the band tax. Insurance relief is listed
    // only when it is at least 0.005, so a sub-cent total adds no line.
    RemitTile(
        "KRA · iTax", "PAYE", tPaye,
        "${payers} of ${rows.size} employees pay PAYE. The rest earn too little: " +
            "the personal relief covers the tax on their pay.",
        listOf("Tax on the bands" to tTax, "Personal relief" to -tRelief) +
            if (tIns >= 0.005) listOf("Insurance relief" to -tIns) else emptyList()
    )
    // The minimum-payer sentence is added only when atMin is positive: atMin of 1 gives "1
    // employee pays", and 3 gives "3 employees pay".
    RemitTile(
        "SHA", "SHIF", tShif,
        "${pct(shifRate)} of gross pay, at least Ksh ${ksh(shifMin)}, from employees only." +
            if (atMin > 0) " $atMin employee${if (atMin == 1) " pays" else "s pay"} the minimum." else "",
    )
    // The amount is the employee plus employer NSSF. A null nssfR shows the rate and both limits
    // as 0.0.
    RemitTile(
        "NSSF", "Pension, tiers I and II", tNssf + tEr,
        "${pct(nssfR?.let { num(it, "rate") } ?: 0.0)} from the employee, matched by " +
            "the employer. Tier I is on pay up to Ksh ${ksh(nssfR?.let { num(it, "lel") } ?: 0.0)}; tier II on pay from there " +
            "to Ksh ${ksh(nssfR?.let { num(it, "uel") } ?: 0.0)}.",
        listOf(
            "Employees, tier I" to tT1, "Employees, tier II" to tT2,
            "Employer, tier I" to tEt1, "Employer, tier II" to tEt2
        )
    )
    // Missing ahlR rates also fall back to 0.0.
    RemitTile(
        "KRA · iTax", "Housing levy", tAhl + tErAhl,
        "${pct(ahlR?.let { num(it, "rate") } ?: 0.0)} of gross pay from the employee, and " +
            "${pct(ahlR?.let { num(it, "employer_rate") } ?: 0.0)} from the employer.",
        listOf("Employees" to tAhl, "Employer" to tErAhl)
    )
    RemitTile(
        "NITA", "Training levy", tNita,
        "Ksh ${ksh(num(rt, "nita"))} for each employee, paid by the employer."
    )
}
