/*
 * Renders the period picker and the action buttons above the WHT table. Typing a month writes
 * straight into the period state, which the download action also receives. The mark-filed button
 * is handed fileOpen, the same state that the submit and close actions reset.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.MonthInput

// The period input, download + mark-filed buttons.
internal class CasualWhtToolbar(
    private val app: Ctx,
    private val context: Context,
    private val filed: String,
    private val total: Double,
    private val period: androidx.compose.runtime.MutableState<String>,
    private val fileOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        Box(Modifier.width(180.dp), contentAlignment = Alignment.TopStart) {
            // Each change replaces period.value at once, with no separate confirm step.
            MonthInput(
                period.value,
                { period.value = it }
            )
        }
        Btn(
            "Download iTax WHT return", null, false, false, null, null,
            CasualWhtDownload(app, context, period)
        )
        // All three checks must pass: the hasRole test, an empty filed string and a total above
        // zero. A total of 0 or any filed text hides the button.
        if (app.me.hasRole("bridge_admin", "payroll_officer") && filed.isEmpty() && total > 0) {
            Btn(
                "Mark filed", "primary", false, false, null, null,
                CasualWhtMarkFiled(fileOpen)
            )
        }
    }
}
