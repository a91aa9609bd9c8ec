/*
 * Device picker that stores the chosen id in an int state the caller owns.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.RefSelect

// Device picker for imports.
@Composable
fun ImportDeviceSelect(app: Ctx, device: MutableIntState) {
    // Unlike the corrections pickers, the list is keyed by app.client rather than a tenant
    // argument.
    RefSelect("devices", app.client, device.intValue) { id -> device.intValue = id }
}
