package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.google.android.gms.maps.model.Marker
import kotlinx.serialization.json.JsonObject

/** Info window that opens when a check-in marker is tapped, showing that row. */
@Composable
internal fun CheckinWindow(marker: Marker, p: JsonObject) {
    // The marker argument is unused here; only the row p drives the popup.
    CheckinPopup(p)
}
