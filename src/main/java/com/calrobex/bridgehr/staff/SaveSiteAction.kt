/*
 * Saves a new branch. Inside form.wrap it posts the form's site map, or blankSite() when that map
 * is null, to /v1/r/sites, adding the tenant id, jsNum-converted lat, lng and radius_m, and active
 * set to true. It then shows a toast, resets the form and reloads state.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.copyWith
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import java.util.concurrent.CancellationException

/** Posts the new branch, then clears the form and reloads. */
internal class SaveSiteAction(private val form: Form, private val app: Ctx, private val state: DataState, private val clientId: Int) : suspend () -> Unit {
    override suspend operator fun invoke() {
        try {
            form.wrap {
                app.api.post("/v1/r/sites", (form.v ?: blankSite()).copyWith(
                    "tenant_id" to clientId, "lat" to form.s("lat").jsNum(),
                    "lng" to form.s("lng").jsNum(), "radius_m" to form.s("radius_m").jsNum(),
                    "active" to true))
            }
            app.toast(form.s("name") + " added.")
            form.v = blankSite()
            state.reload()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the broad catch below does not swallow it.
            throw e
        } catch (e: Exception) {
            // A failed save leaves the form as it is.
        }
    }
}
