/*
 * Renders the profile card body as a form grid of profile fields above a single Save button, and
 * passes the same state holders to both.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.Me

@Composable
fun ColumnScope.ProfileCardContent(
    errs: MutableState<Map<String, String>>,
    name: MutableState<String>,
    phone: MutableState<String>,
    me: Me,
    app: Ctx,
) {
    FormGrid {
        ProfileFields(errs, name, phone, me)
    }
    Row(
        modifier = Modifier.padding(top = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // saveProfile reads name and phone from these holders. On failure it writes into errs,
        // which ProfileFields reads to show messages under the matching fields.
        Btn("Save", "primary", onClick = { saveProfile(app, name, phone, errs) })
    }
}
