/*
 * Renders a soft CSV Btn whose onAsync downloads the run's payroll register.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx

class RegisterDownloadButton(
    private val app: Ctx,
    private val context: Context,
    private val id: Int,
    private val fname: String,
) {
    @Composable
    operator fun invoke() {
        Btn(
            "CSV",
            soft = true,
            onAsync = remember(app, context, id, fname) {
                RegisterDownloadAction(app, context, id, fname)
            },
        )
    }
}
