package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

/**
 * Picks a county from options built out of meta by companyOptions for "county".
 */
private class CompanyStepCounty(
    private val f: Form,
    private val meta: List<ResourceDef>
) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke() {
        Choose(f, "county", "Choose a county…", companyOptions(meta, "county"))
    }
}
