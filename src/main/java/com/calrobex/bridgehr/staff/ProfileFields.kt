/*
 * Builds the four profile form rows: name and phone are editable and tied to their state and error
 * keys, while email and role show values from me.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.Me

@Composable
fun ProfileFields(
    errs: MutableState<Map<String, String>>,
    name: MutableState<String>,
    phone: MutableState<String>,
    me: Me,
) {
    Field("Name", errs.value["name"]) {
        Input(
            name.value,
            { name.value = it },
            invalid = errs.value["name"] != null,
        )
    }
    Field("Phone", errs.value["phone"]) {
        Input(
            phone.value,
            { phone.value = it },
            invalid = errs.value["phone"] != null,
        )
    }
    // Disabled, with a change handler that does nothing, so these two rows can't be edited here.
    Field("Email") { Input(me.email, {}, enabled = false) }
    Field("Role") { Input(me.role, {}, enabled = false) }
}
