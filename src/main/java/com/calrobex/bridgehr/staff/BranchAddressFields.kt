/*
 * Renders the branch name and address inputs, each bound to the shared Form by key; only the name
 * field is given an error, from form.err("name").
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ui.Field

/**
 * The branch-name + address fields.
 */
internal class BranchAddressFields(private val form: Form) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // ── Name + address ──
        Field("Branch name *", form.err("name")) {
            FInput(form, "name")
        }
        Field("Address") {
            FInput(form, "address", placeholder = "Street, building, town")
        }
    }
}
