/*
 * Downloads a payroll run's bank export. For id 7 and fname "may", it requests
 * /v1/payroll/runs/7/export/bank and saves the result as "may-bank-EFT.csv".
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.download

internal suspend fun Ctx.downloadBankEft(context: Context, id: Int, fname: String) {
    download(this, context, "/v1/payroll/runs/$id/export/bank", "$fname-bank-EFT.csv")
}
