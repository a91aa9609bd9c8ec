/*
 * Converts an Android Location into a Fix and gives the great-circle distance between two
 * coordinates.
 */
package com.calrobex.bridgehr

import android.location.Location
import android.os.Build
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

fun Location.toFix(): Fix = Fix(
    lat = latitude, lng = longitude, accuracy = accuracy,
    mock = if (Build.VERSION.SDK_INT >= 31) isMock else isFromMockProvider,
    at = time
)

// Haversine distance in metres.
fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6371000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
        sin(dLng / 2) * sin(dLng / 2)
    // 6371000 m is the mean Earth radius, so the result is in metres.
    return r * 2 * asin(sqrt(a))
}
