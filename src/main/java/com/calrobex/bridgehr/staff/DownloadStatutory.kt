/*
 * Builds a server path and CSV file name from one statutory return record and passes both to
 * download for the given kind.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.download
import kotlinx.serialization.json.JsonObject

suspend fun downloadStatutory(app: Ctx, context: Context, kind: String, record: JsonObject) {
    val path = "/v1/stat/return/" + kind + "?run=" + int(record, "run_id")
    // The saved name is kind, client name and period joined by hyphens, plus .csv.
    val fileName = kind + "-" + str(record, "client_name") + "-" + str(record, "period") + ".csv"
    download(app, context, path, fileName)
}
