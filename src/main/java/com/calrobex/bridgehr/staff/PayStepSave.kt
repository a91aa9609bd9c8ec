package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.copyWith
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import java.util.concurrent.CancellationException

/**
 * "What's your pay?" save step. One POST /v1/r/pay-elements adds a pay row
 * for this client; on success the form is reset and the data reloaded.
 */
suspend fun payStepSave(
    form: Form,
    ctx: Ctx,
    state: DataState,
    clientId: Int,
) {
    try {
        // Toast, reset and reload run only after the post returns; any failure inside skips all
        // three and keeps the entered values.
        form.wrap {
            ctx.api.post(
                "/v1/r/pay-elements",
                (form.v ?: payStepBlank()).copyWith("tenant_id" to clientId),
            )
        }
        ctx.toast("Added.")
        form.v = payStepBlank()
        state.reload()
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine still stops this save instead of being swallowed by
        // the catch below.
        throw e
    } catch (e: Exception) {
        // Other failures are dropped here.
    }
}
