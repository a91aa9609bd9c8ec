/*
 * Draws a fixed-height, rounded map of one branch: a zone circle of the given radius in metres
 * around the site, a centre marker and, when a fix exists, the employee's marker and accuracy
 * circle. The camera starts at zoom 16 on the site and is re-aimed whenever the fix's latitude or
 * longitude changes. Whether the employee is inside the zone comes from the caller as inZone; here
 * distance only decides how the camera frames the view.
 */
package com.calrobex.bridgehr

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import com.calrobex.bridgehr.ui.Qf

/**
 * A Google Map showing the branch zone and the employee's own position.
 *
 * Deliberately bare: no my-location layer, no toolbar or zoom controls,
 * just the zone and the markers.
 */
@Composable
fun SiteMap(
    siteLat: Double,
    siteLng: Double,
    radius: Double,
    fix: Fix?,
    inZone: Boolean,
) {
    val site = LatLng(siteLat, siteLng)
    // The initializer runs only when this state is first created, so a later change of site alone
    // does not move the camera.
    val camera = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(site, 16f)
    }

    // Frame the branch, or both points if the employee is more than three
    // radii away from it.
    LaunchedEffect(fix?.lat, fix?.lng) {
        // With no fix there is nothing to frame, and the camera stays where it is.
        val f = fix ?: return@LaunchedEffect
        // For example, with a 100 m radius a fix 350 m away gives 350 > 300, so both points are
        // framed; at 250 m the view centres on the branch.
        val far = distanceM(f.lat, f.lng, siteLat, siteLng) > radius * 3
        // A failure from the camera update is discarded, leaving the camera where it was.
        runCatching {
            if (far) {
                val bounds = LatLngBounds.builder()
                    .include(site)
                    .include(LatLng(f.lat, f.lng))
                    .build()
                // The 80 is padding in pixels between the two points and the map edges.
                camera.animate(CameraUpdateFactory.newLatLngBounds(bounds, 80))
            } else {
                // Same zoom as the starting view, so a nearby fix returns to the default framing.
                camera.animate(CameraUpdateFactory.newLatLngZoom(site, 16f))
            }
        }
    }

    GoogleMap(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(RoundedCornerShape(12.dp)),
        cameraPositionState = camera,
        properties = MapProperties(isMyLocationEnabled = false),
        uiSettings = MapUiSettings(
            mapToolbarEnabled = false,
            myLocationButtonEnabled = false,
            zoomControlsEnabled = false,
        ),
    ) {
        Circle(
            center = site,
            radius = radius,
            fillColor = Color(0x223E32C4),
            strokeColor = Qf.accent,
            strokeWidth = 4f,
        )
        Marker(
            state = MarkerState(position = site),
            title = "Branch centre",
        )
        if (fix != null) {
            // The colour comes from inZone as passed in, not from the distance computed above.
            Marker(
                state = MarkerState(position = LatLng(fix.lat, fix.lng)),
                icon = BitmapDescriptorFactory.defaultMarker(
                    if (inZone) BitmapDescriptorFactory.HUE_GREEN
                    else BitmapDescriptorFactory.HUE_RED,
                ),
                title = "You",
            )
            // Accuracy circle around the reported position.
            Circle(
                center = LatLng(fix.lat, fix.lng),
                radius = fix.accuracy.toDouble(),
                fillColor = Color(0x22000000),
                strokeColor = Color.Transparent,
            )
        }
    }
}
