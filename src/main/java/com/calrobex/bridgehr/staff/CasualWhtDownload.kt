/*
 * Acts as a suspend action that fetches the withholding-tax return CSV for the current client and
 * for the period held in state.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.download

/** Downloads the WHT return CSV for the selected period. */
internal class CasualWhtDownload(
    private val app: Ctx,
    private val context: Context,
    private val period: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The period value is read when the action runs, not when it is built, so the latest
        // selection is used. A period value P gives the fallback name WHT-consultancy-P.csv.
        download(
            ctx = app,
            context = context,
            path = "/v1/casual/wht/return?client=" + app.client + "&period=" + period.value,
            fallback = "WHT-consultancy-" + period.value + ".csv"
        )
    }
}
