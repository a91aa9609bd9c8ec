/*
 * Renders the new-client form's actions: an optional skip button and a create button that posts
 * the form to the setup clients endpoint. The create handler reads the returned id, toasts the
 * name and hands id and name to onCreated. Failures are toasted as danger, and cancellation is
 * rethrown.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.copyWith
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

class NewClientFormButtons(
    val onSkip: (suspend () -> Unit)?,
    val withAdmin: Boolean,
    val form: Form,
    val app: Ctx,
    val onCreated: (Int, String) -> Unit,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Shown only when a skip callback was supplied.
        if (onSkip != null) Btn("Skip for now", onClick = { onSkip() })
        Btn(
                if (withAdmin) "Create company & admin" else "Create company",
                variant = "primary",
                onClick = {
                    try {
                        // Declared outside wrap so that the block can assign the id for use after
                        // it.
                        var id = 0
                        // Posts the form values with the billing rate sent as a number; the new id comes back.
                        form.wrap {
                            id = int(
                                    o(
                                            app.api.post(
                                                    "/v1/setup/clients",
                                                    (form.v ?: JsonObject(emptyMap())).copyWith("billing_rate" to jsNum(form.s("billing_rate"))),
                                            ),
                                    ),
                                    "id",
                            )
                        }
                        // A missing name becomes empty, so the toast then reads " created.".
                        val name = form.s("name").orEmpty()
                        app.toast("$name created.")
                        onCreated(id, name)
                    } catch (e: CancellationException) {
                        // Rethrown so that a cancelled coroutine is not reported as a failed
                        // create.
                        throw e
                    } catch (e: Exception) {
                        app.toast(e.errorText(), "danger")
                    }
                },
        )
    }
}
