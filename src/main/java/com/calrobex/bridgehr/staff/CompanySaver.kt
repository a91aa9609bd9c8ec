/*
 * PUTs the form value to /v1/org inside f.wrap, then calls refreshMe and toasts success.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.ui.Ctx
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

class CompanySaver(private val f: Form, private val app: Ctx) {
    suspend fun save() {
        try {
            // A null form value goes out as an empty JSON object.
            f.wrap { app.api.put("/v1/org", f.v ?: JsonObject(emptyMap())) }
            app.refreshMe()
            app.toast("Saved.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            app.toast(errorText(e), "danger")
        }
    }
}
suspend fun companyProfileSave(f: Form, app: Ctx) = CompanySaver(f, app).save()
