/*
 * Binds a client selector to the "tenant_id" entry, storing each picked Int id in a new map.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.ClientSelect

@Composable fun TenantField(values: MutableState<Map<String, Any?>>) {
    val id = i(values.value, "tenant_id")
    ClientSelect(id, { n: Int -> values.value = values.value + ("tenant_id" to n) }, true)
}
