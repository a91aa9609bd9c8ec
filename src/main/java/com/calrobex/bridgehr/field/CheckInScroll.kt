/*
 * Builds the scrollable body of the check-in screen from state the caller owns. It shows an
 * offline warning or a pending-sync prompt, then the main check-in card, which gets most of the
 * state, then one row per entry in week.
 */
package com.calrobex.bridgehr.field

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.Fix
import com.calrobex.bridgehr.Store
import com.calrobex.bridgehr.day
import com.calrobex.bridgehr.fmtDate
import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Muted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.time.OffsetDateTime

/** Scroll content: banners, the main check-in card, and the week. */
@Composable
internal fun ColumnScope.CheckInScroll(
    scope: CoroutineScope, store: Store, api: Api, online: MutableState<Boolean>,
    queued: MutableIntState, msg: MutableState<Pair<String, String>?>,
    week: MutableState<List<JsonObject>>, siteLat: Double, siteLng: Double, radius: Double,
    inZone: Boolean, selfieNeeded: Boolean, checkedIn: Boolean, ctx: Context,
    me: JsonObject?, dist: Double?, hasPerm: MutableState<Boolean>,
    fix: MutableState<Fix?>, source: MutableState<String?>, now: MutableState<OffsetDateTime>,
    selfie: MutableState<Bitmap?>, camera: MutableState<Boolean>, busy: MutableState<Boolean>,
) {
    if (!online.value) {
        Note("You are offline. Check-ins are saved on the phone and sent when you're back online.", "warn")
    }
    // The sync prompt appears only while online with at least one check-in queued. When offline,
    // the warning above is shown instead.
    if (queued.intValue > 0 && online.value) {
        // Keyed on scope, store and api, so a new lambda is built only when one of those three
        // changes, not on every recomposition.
        val syncNow: () -> Unit = remember(scope, store, api) {
            { scope.launch { checkInFlush(store, api, queued, msg, week) } }
        }
        Note("${queued.intValue} check-in(s) waiting to sync…", null, "Sync now" to syncNow)
    }

    FCard {
        CheckInDetails(siteLat, siteLng, radius, inZone, selfieNeeded, checkedIn, scope, api, ctx, store,
            me, dist, hasPerm, fix, source, now, selfie, camera, busy, msg, online, week, queued)
    }

    FCard("This week") {
        // With an empty week both this message and the Column render, and the Column simply has no
        // rows.
        if (week.value.isEmpty()) Muted("No attendance yet.")
        Column {
            week.value.forEach { d ->
                val st = d.str("status")
                // If in is "08:02" and out is empty, this shows "08:02 – …". With no in-time, the
                // status label takes the time slot.
                val time = if (d.str("in").isNotEmpty()) "${d.str("in")} – ${d.str("out").ifEmpty { "…" }}" else st.label()
                // The date string goes through day and is formatted as weekday abbreviation plus
                // day of month. The label and the colour both come from the same status.
                FRow(day(d.str("date")).fmtDate("EEE d"), time, st.label(), color = st.statusColor())
            }
        }
    }
}
