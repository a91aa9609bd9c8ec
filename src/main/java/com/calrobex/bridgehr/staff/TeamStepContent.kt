/*
 * Renders the new member's inputs, each bound to one form key and showing that key's error from
 * form.err. The Add button's suspend block posts the form values with a tenant_id inside
 * form.wrap. Only when that call returns does it toast, reset the form and reload the data state;
 * a failure leaves everything as entered.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.copyWith
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.Select
import java.util.concurrent.CancellationException
import com.calrobex.bridgehr.ui.roleName

/**
 * Card content of the wizard's team step: the new member's fields and an
 * "Add" button that posts them to /v1/users, then resets the form and
 * reloads the data.
 */
internal class TeamStepContent(
    private val form: Form,
    private val app: Ctx,
    private val roles: List<String>,
    private val bridge: Boolean,
    private val clientId: Int,
    private val state: DataState,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        FormGrid {
            Field("Full name", form.err("name")) { FInput(form, "name") }
            Field("Role", form.err("role")) {
                Select(
                    value = form.s("role"),
                    options = roles.map { it to roleName(it) },
                    onChange = remember(form) { { value: String -> form.set("role" to value) } },
                )
            }
            Field("Email (they sign in with it)", form.err("email")) {
                FInput(form, "email", keyboard = KeyboardType.Email)
            }
            Field("Phone", form.err("phone")) {
                FInput(form, "phone", keyboard = KeyboardType.Phone)
            }
            Field(
                "Temporary password",
                form.err("password"),
                help = "At least 8 characters; ask them to change it",
            ) { FInput(form, "password") }
        }
        // The remember keys list every value the click block captures, so a changed clientId or
        // state yields a new handler instead of a stale one.
        Btn(text = "Add", onClick = remember(form, app, roles, bridge, clientId, state) { suspend {
            try {
                form.wrap {
                    // The body is form.v, or a blank from teamStepBlank(roles) when v is null,
                    // with tenant_id added. It is 0 when bridge is true, else clientId, so
                    // clientId 42 without bridge sends tenant_id 42.
                    app.api.post(
                        "/v1/users",
                        copyWith(
                            form.v ?: teamStepBlank(roles),
                            "tenant_id" to if (bridge) 0 else clientId,
                        ),
                    )
                }
                // The name is read before the reset on the next line; swapping them would toast
                // the blank form's name.
                app.toast(form.s("name") + " added.")
                form.v = teamStepBlank(roles)
                state.reload()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                Unit  // keep the entered values
            }
        } })
    }
}
