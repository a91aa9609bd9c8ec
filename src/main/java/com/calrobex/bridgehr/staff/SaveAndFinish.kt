package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ApiError
import com.calrobex.bridgehr.ui.Ctx
import java.util.concurrent.CancellationException

/** Saves the wizard data, then moves on to the "done" step. Any failure other
 * than cancellation is shown as a toast. */
suspend fun saveAndFinish(save: suspend () -> Unit, onNext: suspend (String) -> Unit, app: Ctx) {
    try {
        save()
        // Only reached when save() returned without throwing, so a failed save never advances.
        onNext("done")
        return
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops here instead of showing a save-failed toast.
        throw e
    } catch (e: Exception) {
        // An ApiError with no message shows an empty toast; every other exception gets the generic
        // text.
        app.toast(if (e is ApiError) e.message ?: "" else "Couldn't save.", "danger")
        return
    }
}
