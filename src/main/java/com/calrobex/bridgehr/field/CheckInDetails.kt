package com.calrobex.bridgehr.field

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.CheckinQueue
import com.calrobex.bridgehr.Fix
import com.calrobex.bridgehr.SiteMap
import com.calrobex.bridgehr.Store
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.obj
import com.calrobex.bridgehr.rows
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Muted
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Small
import com.calrobex.bridgehr.ui.display
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.roundToInt

/**
 * 24-hour clock, so 17:05 rather than 5:05.
 */
private val HM = DateTimeFormatter.ofPattern("HH:mm")

/**
 * The check-in card: where the employee is against the branch zone, the selfie when the policy asks
 * for one, and the check-in/out button. Offline, or when the post fails on the network, the check-in
 * is queued on the phone and sent later.
 */
@Composable
internal fun ColumnScope.CheckInDetails(
    siteLat: Double, siteLng: Double, radius: Double, inZone: Boolean, selfieNeeded: Boolean, checkedIn: Boolean,
    scope: CoroutineScope, api: Api, ctx: Context, store: Store, me: JsonObject?, dist: Double?,
    hasPerm: MutableState<Boolean>, fix: MutableState<Fix?>, source: MutableState<String?>, now: MutableState<OffsetDateTime>,
    selfie: MutableState<Bitmap?>, camera: MutableState<Boolean>, busy: MutableState<Boolean>,
    msg: MutableState<Pair<String, String>?>, online: MutableState<Boolean>, week: MutableState<List<JsonObject>>,
    queued: MutableIntState,
) {
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasPerm.value = it }
    // A cancelled capture returns null, which keeps any earlier selfie.
    val takeSelfie = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { b -> b?.let { selfie.value = it } }
    // The capture starts only once the camera permission has been granted.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        camera.value = it
        if (it) takeSelfie.launch(null)
    }
    val site = me?.obj("site")
    // Only "refuse" blocks check-ins outside the zone. Any other policy lets them through,
    // flagged.
    val refuse = me?.obj("policy")?.str("outzone_policy") == "refuse"
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(site?.str("name").orEmpty(), Modifier.weight(1f), color = Qf.ink, fontFamily = display, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        Text(now.value.format(HM), color = Qf.inkSoft, fontSize = 15.sp)
    }
    if (!hasPerm.value) {
        Muted("Your location is needed to check in at the branch.")
        Btn("Allow location", "primary", width = true) { askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
        // Nothing below is shown until location permission is granted.
        return
    }
    SiteMap(siteLat, siteLng, radius, fix.value, inZone)
    val f = fix.value
    // dist is worked out from the same fix as f, so m is set whenever f is.
    val m = dist?.roundToInt()
    Text(
        when { f == null -> "Finding your location…"; inZone -> "At the branch · $m m from the centre"; else -> "Outside the branch zone · $m m away (zone ${radius.roundToInt()} m)" },
        color = if (f == null) Qf.inkSoft else if (inZone) Qf.ok else Qf.danger, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    )
    f?.let { Small("${source.value.orEmpty()} · ±${it.accuracy.roundToInt()} m" + if (it.mock) " · mock location" else "") }
    if (selfieNeeded) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        selfie.value?.let { Image(it.asImageBitmap(), "Selfie", Modifier.size(56.dp).clip(RoundedCornerShape(10.dp))) }
        Btn(if (selfie.value == null) "Take a selfie" else "Retake selfie", small = true) {
            if (camera.value) takeSelfie.launch(null) else askCamera.launch(Manifest.permission.CAMERA)
        }
    }
    // The first matching reason is the one shown, and the button is enabled only when none
    // applies.
    val blocked = when {
        f == null -> "Waiting for your location…"
        !inZone && refuse -> "Check-in is only allowed inside the branch zone."
        selfieNeeded && selfie.value == null -> "Take a selfie to check in."
        else -> null
    }
    if (f != null && !inZone && !refuse) Muted("This check-in will be flagged for review because you are outside the zone.")
    blocked?.let { Muted(it) }
    val what = if (checkedIn) "Checked out" else "Checked in"
    Btn(if (checkedIn) "Check out" else "Check in", "primary", enabled = blocked == null, busy = busy.value, width = true) {
        // f is non-null here because the button is enabled only when blocked is null. "at" is the
        // clock as of its last one-second tick, not a fresh read, and client_uuid is new on every
        // tap.
        val body = jo("client_uuid" to UUID.randomUUID().toString(), "kind" to if (checkedIn) "out" else "in",
            "at" to now.value.toString(), "site_id" to site?.int("id"), "lat" to f!!.lat, "lng" to f.lng,
            "accuracy" to f.accuracy, "mock" to f.mock, "distance_m" to m, "in_zone" to inZone,
            "selfie" to selfie.value?.let { "data:image/jpeg;base64," + jpeg(it) })
        // A queued check-in is reported to the user as done. The selfie is cleared, so the next
        // check-in needs a new one.
        fun keep() {
            CheckinQueue.add(ctx, store, body)
            queued.intValue = CheckinQueue.pending(store)
            msg.value = "$what. Saved on the phone; it is sent when you're back online." to "warn"
            selfie.value = null
        }
        busy.value = true
        try {
            // When offline, the check-in is queued without trying the network.
            if (!online.value) keep() else {
                api.post("/v1/field/checkin", body)
                selfie.value = null
                // A failed week reload is ignored because the check-in itself already went
                // through.
                runCatching { week.value = loadWeek(api) }
                msg.value = "$what at ${now.value.format(HM)}." to "ok"
            }
        } catch (e: IOException) { keep() } catch (e: Exception) { msg.value = errorText(e) to "danger" } finally { busy.value = false }
    }
    msg.value?.let { (t, tone) -> Note(t, tone) }
}

/**
 * JPEG at quality 80. NO_WRAP keeps line breaks out of the data URL.
 */
private fun jpeg(b: Bitmap): String =
    ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }

/** Sends the queued check-ins, then shows what is left and reloads the week. */
internal suspend fun checkInFlush(store: Store, api: Api, queued: MutableIntState, msg: MutableState<Pair<String, String>?>,
                                  week: MutableState<List<JsonObject>>) {
    // A failed sync counts as nothing sent. The pending count is read again from the store either
    // way.
    val sent = runCatching { CheckinQueue.sync(store, api) }.getOrDefault(0)
    queued.intValue = CheckinQueue.pending(store)
    // Check-ins still pending take priority over the "sent" message.
    if (queued.intValue > 0) msg.value = "${queued.intValue} check-in(s) could not be sent yet; they stay on the phone." to "warn"
    else if (sent > 0) msg.value = "$sent saved check-in(s) sent." to "ok"
    runCatching { week.value = loadWeek(api) }
}

/** This week's attendance (Monday on), a row per day. */
internal suspend fun loadWeek(api: Api): List<JsonObject> =
    api.get("/v1/field/week?from=" + LocalDate.now().with(DayOfWeek.MONDAY)).rows()
