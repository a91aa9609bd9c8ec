package com.calrobex.bridgehr.staff

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Option

// Search result row for a company: selecting it makes it the current client and opens it.
class CompanyResult(
    val items: List<Option>,
    val onClose: () -> Unit,
    val app: Ctx
) {
    @Composable
    operator fun invoke(
                scope: LazyItemScope,
                index: Int
                ) {
        val company = items[index]

        // Empty subtitle: a company row shows only its label and type.
        ResultRow(
            company.label,
            "",
            "Company"
        ) {
            // Closes the search first, then sets the client before navigating, so the view opens
            // with this company current.
            onClose()
            app.setClient(company.id)
            app.go("/clients/view/${company.id}")
        }
    }
}
