package com.calrobex.bridgehr.staff

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MarkerState

/** Moves the marker [state] to [pos]. */
internal fun updateMarkerPosition(state: MarkerState, pos: LatLng) {
    // Assigning the position of the state moves the existing marker rather than creating one.
    state.position = pos
}
