/*
 * Streams location fixes to onFix. It uses the fused client when Play services report success at
 * construction, and the platform GPS and network providers otherwise. start first offers a
 * last-known location younger than two minutes, then subscribes on the main looper. Every location
 * passes through offer, which keeps the best fix. Because google is fixed at construction, stop
 * unsubscribes the same path that start used.
 */
package com.calrobex.bridgehr

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Continuous location tracking.
 *
 * Uses Google's fused provider when Play services is present, else the
 * GPS/network LocationManager. Supplies coordinates + a mock flag.
 */
class Locator(
    private val ctx: Context,
    private val onFix: (Fix) -> Unit,
) {
    private val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val google = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS
    /**
     * Lazy, so the fused client is created only on the Play services path.
     */
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(ctx) }

    val source: String get() = if (google) "Google location" else "GPS"
    /**
     * Checks the platform providers even when the fused client is in use.
     */
    fun enabled(): Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    private var best: Location? = null
    // Keeps a fix unless it is less accurate and within 20 s of the current best.
    private fun offer(loc: Location) {
        val cur = best
        // If the best is 10 m accurate and a 25 m fix arrives 5 s later, it is dropped. The same
        // fix 25 s later replaces it, because the best has gone stale.
        if (cur != null && !(loc.accuracy <= cur.accuracy) && loc.time - cur.time <= 20_000L) return
        best = loc
        // best is updated before the callback, so re-entrant offers compare against the new fix.
        onFix(loc.toFix())
    }

    private val platformListener = LocationListener { offer(it) }
    private val fusedCallback = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) { r.locations.forEach { offer(it) } }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        if (google) {
            fused.lastLocation.addOnSuccessListener { it?.let { l ->
                if (System.currentTimeMillis() - l.time < 120_000) offer(l) } }
            val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3000)
                .setMinUpdateIntervalMillis(1000).build()
            fused.requestLocationUpdates(req, fusedCallback, Looper.getMainLooper())
        } else {
            // Only providers enabled at the moment start runs are subscribed.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { locationManager.isProviderEnabled(it) }
                .forEach { p ->
                    locationManager.getLastKnownLocation(p)?.let {
                        if (System.currentTimeMillis() - it.time < 120_000) offer(it)
                    }
                    // A minimum distance of 0 means updates are limited by time, not movement.
                    locationManager.requestLocationUpdates(p, 3000L, 0f,
                        platformListener, Looper.getMainLooper())
                }
        }
    }

    fun stop() {
        // Removal uses the same callback and listener instances that start registered.
        if (google) fused.removeLocationUpdates(fusedCallback)
        else locationManager.removeUpdates(platformListener)
    }
}
