/*
 * Waits for firstFix to return a location or null, then clears the locating flag. A null fix shows
 * the failure text as a danger toast. A real fix is written into the form's "lat" and "lng" keys
 * with six decimals, and its rounded accuracy is reported.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.Fix
import com.calrobex.bridgehr.fmt
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/** Takes the first location fix and writes it into the form's lat/lng. */
internal class CaptureLocation(
    private val context: Context,
    private val app: Ctx,
    private val failed: String,
    private val form: Form,
    private val locating: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The finally clears locating even when firstFix throws or is cancelled, so the flag never
        // stays true. An exception still propagates and skips both toasts.
        val fix: Fix? = try {
            firstFix(context)
        } finally {
            locating.value = false
        }
        if (fix == null) {
            app.toast(failed, "danger")
        } else {
            form.set("lat" to fmt(fix.lat, 6), "lng" to fmt(fix.lng, 6))
            // An accuracy of 12.6 is reported as ±13 m.
            app.toast("Location captured (±${fix.accuracy.roundToInt()} m).")
        }
    }
}
