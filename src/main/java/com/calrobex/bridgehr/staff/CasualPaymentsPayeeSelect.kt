/*
 * Dropdown of the tenant's payees from RefSelect, keeping the picked id in fPayee as an int.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.calrobex.bridgehr.ui.RefSelect

class CasualPaymentsPayeeSelect(val tenant: Int, val fPayee: MutableIntState) {

    @Composable
    operator fun invoke() {
        RefSelect("payees", tenant, fPayee.intValue, { fPayee.intValue = it })
    }
}
