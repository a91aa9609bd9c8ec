/*
 * Sends the edited name and phone to the profile endpoint, then shows a toast and calls refreshMe.
 * Any failure becomes field errors plus a danger toast.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.fieldErrors
import java.util.concurrent.CancellationException

suspend fun saveProfile(
    app: Ctx,
    name: MutableState<String>,
    phone: MutableState<String>,
    errs: MutableState<Map<String, String>>,
) {
    try {
        app.api.put("/v1/me", jo("name" to name.value, "phone" to phone.value))
        app.toast("Profile saved.")
        app.refreshMe()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errs.value = e.fieldErrors()
        app.toast(e.errorText(), "danger")
    }
}
