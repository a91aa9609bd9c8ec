/*
 * Renders the two buttons shown after a client is created, and both call onNext with "done". The
 * primary button then navigates to that client's setup page. Errors from either button are toasted
 * as danger, and cancellation is rethrown.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import java.util.concurrent.CancellationException

/** Buttons after a client is created: finish the wizard, or finish and go set up that client. */
class NewClientStepButtons(
    val app: Ctx,
    val onNext: suspend (String) -> Unit,
    val client: Pair<Int, String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        Btn(
                "Finish setup",
                onClick = {
                    try {
                        onNext("done")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        app.toast(e.errorText(), "danger")
                    }
                },
        )
        Btn(
                "Set up ${client.second} now",
                variant = "primary",
                onClick = {
                    try {
                        onNext("done")
                        // Runs only if onNext returns without throwing, and client.first is the
                        // query id, so client 42 goes to /setup?client=42.
                        app.go("/setup?client=${client.first}")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        app.toast(e.errorText(), "danger")
                    }
                },
        )
    }
}
