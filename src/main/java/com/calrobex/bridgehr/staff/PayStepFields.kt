/*
 * Lays out the pay step for one custom allowance or deduction, reading and writing the Form keys
 * name, code, kind and taxable.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ui.Check
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.Select

/** Pay step: a custom allowance or deduction. */
@Composable
fun PayStepFields(f: Form) {
    Field("Name", f.err("name")) { FInput(f, "name", "e.g. Lunch allowance") }
    Field("Short code", f.err("code"), help = "Capitals, e.g. LUNCH") {
        // Each edit is uppercased and stripped of anything but A-Z, 0-9 and underscore, so
        // "lunch-1" is stored as LUNCH1.
        Input(f.s("code"),
            { f.set("code" to it.uppercase().replace(Regex("[^A-Z0-9_]"), "")) })
    }
    Field("Kind") {
        Select(f.s("kind"), listOf("earning" to "Allowance / earning",
            "deduction" to "Deduction")) { f.set("kind" to it) }
    }
    Check(f.b("taxable"), { f.set("taxable" to it) }, "Taxable")
}
