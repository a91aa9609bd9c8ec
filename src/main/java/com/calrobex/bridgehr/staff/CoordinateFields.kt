/*
 * Renders latitude, longitude and geofence-radius inputs bound to the Form keys lat, lng and
 * radius_m, which SaveSiteAction reads back with form.s and converts with jsNum before posting.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.Field

/** Latitude, longitude and geofence radius. */
internal class CoordinateFields(private val form: Form) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Field("Latitude") { FInput(form, "lat") }
        Field("Longitude") { FInput(form, "lng") }
        // Only the radius input passes KeyboardType.Number; latitude and longitude use FInput's
        // default keyboard.
        Field("Geofence radius (metres)",
            hint = "How far from the centre a check-in still counts as at the branch. " +
                    "100–200 m suits most buildings.") { FInput(form, "radius_m", keyboard = KeyboardType.Number) }
    }
}
