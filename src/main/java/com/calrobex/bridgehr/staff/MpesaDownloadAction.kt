/*
 * Downloads one payroll run's mpesa export as a CSV file; downloadMpesaSchedule builds and runs
 * the action in one call.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.download

class MpesaDownloadAction(
    private val app: Ctx,
    private val context: Context,
    private val id: Int,
    private val fname: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // For id 7 and fname "jan", the path is /v1/payroll/runs/7/export/mpesa and the file is
        // jan-mpesa.csv.
        download(
            app,
            context,
            "/v1/payroll/runs/$id/export/mpesa",
            "$fname-mpesa.csv",
        )
    }
}

internal suspend fun downloadMpesaSchedule(app: Ctx, context: Context, id: Int, fname: String) = MpesaDownloadAction(app, context, id, fname)()
