/*
 * Fetches the summary export for payroll run id through download.
 */
package com.calrobex.bridgehr.staff

import android.content.Context

import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.download

/**
 * With fname "march", the file name passed to download is "march-summary.csv".
 */
suspend fun downloadSummary(app: Ctx, context: Context, id: Int, fname: String) =
    download(app, context, "/v1/payroll/runs/$id/export/summary", "$fname-summary.csv")
