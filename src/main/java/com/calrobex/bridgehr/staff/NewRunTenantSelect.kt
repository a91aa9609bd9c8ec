/*
 * Binds a required client picker to the tenant state, so each selection replaces the tenant id
 * that the new-run post reads.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.calrobex.bridgehr.ui.ClientSelect

@Composable
internal fun newRunTenantSelect(tenant: MutableIntState) {
    ClientSelect(
        value = tenant.intValue,
        onChange = {
            tenant.intValue = it
        },
        required = true,
    )
}
