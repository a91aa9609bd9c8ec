/*
 * Lays out the company profile card body in a fixed order: logo, a grid of profile fields,
 * address, then Save. Every part reads and writes the same Form, and Save hands that form and app
 * to companyProfileSave.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FormGrid

internal class CompanyProfileCardContent(private val f: Form, private val app: Ctx) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only the logo field passes an error from f.err; the address field here shows none.
        Field("Logo", f.err("logo")) { companyProfileLogo(f) }

        FormGrid { companyProfileGrid(f) }

        Field("Address") { companyProfileAddress(f) }

        Box(Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
            Btn("Save", "primary", onClick = { companyProfileSave(f, app) })
        }
    }
}
