package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

/** Navigates back to the invoice list. */
private suspend fun Ctx.invoiceDocBackAction() = go("/invoices")
