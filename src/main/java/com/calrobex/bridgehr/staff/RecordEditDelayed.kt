/*
 * Performs one delayed save for the values captured when it was built. The run method suspends for
 * wait milliseconds and then frees the shared timer slot. Last, it passes the values and the
 * shared editor state to flush.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Ctx
import java.util.HashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Debounced write: waits out the delay, clears the pending timer slot and
 * then flushes the collected values.
 */
internal class RecordEditDelayed(
    private val wait: Long,
    private val timer: Array<Job?>,
    private val vals: JsonObject,
    private val busy: BooleanArray,
    private val schedule: Array<((JsonObject, Long) -> Unit)?>,
    private val idRef: IntArray,
    private val resource: ResourceDef,
    private val app: Ctx,
    private val saved: HashMap<String, JsonElement>,
    private val state: MutableState<String>,
    private val idState: MutableIntState,
    private val errsState: MutableState<Map<String, String>>,
    private val cur: String,
    private val tabState: MutableState<String>,
) {
    suspend fun run() {
        // delay can be cancelled, so if the job is cancelled during the wait, run ends here and
        // does not clear the slot or flush.
        delay(wait)
        timer[0] = null
        // This flushes the vals snapshot taken at construction, not whatever latest holds.
        flush(
            busy,
            schedule,
            idRef,
            resource,
            app,
            saved,
            state,
            idState,
            errsState,
            cur,
            tabState,
            vals,
        )
    }
}
