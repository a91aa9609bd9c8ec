package com.calrobex.bridgehr.staff

import android.content.Context

import com.calrobex.bridgehr.ui.printHtml

/// Hand the payslip HTML, with its title, to printHtml.
internal fun printPayslip(context: Context, html: String, title: String) { printHtml(context, html, title) }
