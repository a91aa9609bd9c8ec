/*
 * Suspend action that downloads one payroll run's bank EFT export as a CSV file.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.download

class BankEftDownloadAction(
    private val app: Ctx,
    private val context: Context,
    private val id: Int,
    private val fname: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // For id 42 and fname "mar", the path is /v1/payroll/runs/42/export/bank and the file is
        // mar-bank-EFT.csv.
        download(
            app,
            context,
            "/v1/payroll/runs/$id/export/bank",
            "$fname-bank-EFT.csv",
        )
    }
}
