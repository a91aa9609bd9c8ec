/*
 * Draws the editor's action row inside a flow row: an optional record counter with previous and
 * next buttons, a save-status note and a Done button. Callers pass in one-element arrays and
 * Compose states that it shares with other helpers, such as the pending timer, the latest values,
 * the busy flag, the schedule callback and the id slot. Each button hands this shared state to
 * flushAndOpen or flushNow before it leaves the screen.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Qf
import java.util.HashMap
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Holds everything the row needs for one composition, where at is the current record's index in
 * ids and a negative at hides the navigation controls.
 */
internal class RecordEditContent(
    private val editing: Boolean,
    private val ids: List<Int>,
    private val at: Int,
    private val note: String,
    private val app: Ctx,
    private val base: String,
    private val timer: Array<Job?>,
    private val latest: Array<JsonObject?>,
    private val busy: BooleanArray,
    private val schedule: Array<((JsonObject, Long) -> Unit)?>,
    private val idRef: IntArray,
    private val resource: ResourceDef,
    private val saved: HashMap<String, JsonElement>,
    private val state: MutableState<String>,
    private val idState: MutableIntState,
    private val errsState: MutableState<Map<String, String>>,
    private val cur: String,
    private val tabState: MutableState<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Position and prev/next through the ids list, only while editing
        // a list of more than one record; each button is disabled at its end.
        if (editing && ids.size > 1 && at >= 0) {
            // at is zero-based but shown one-based, so at = 0 with three ids reads "1 of 3".
            Text("${at + 1} of ${ids.size}", modifier = Modifier.align(Alignment.CenterVertically),
                color = Qf.inkFaint, fontSize = 12.sp)
            // ids[at - 1] is only evaluated when clicked, and enabled = at > 0 keeps the index at
            // zero or above.
            Btn("\u2039 Prev", enabled = at > 0, onClick = {
                flushAndOpen(
                    app,
                    base,
                    timer,
                    latest,
                    busy,
                    schedule,
                    idRef,
                    resource,
                    saved,
                    state,
                    idState,
                    errsState,
                    cur,
                    tabState,
                    ids[at - 1],
                )
            })
            // With three ids and at = 2, the test 2 < 2 fails, so Next is disabled and ids[3] is
            // never read.
            Btn("Next \u203a", enabled = at < ids.size - 1, onClick = {
                flushAndOpen(
                    app,
                    base,
                    timer,
                    latest,
                    busy,
                    schedule,
                    idRef,
                    resource,
                    saved,
                    state,
                    idState,
                    errsState,
                    cur,
                    tabState,
                    ids[at + 1],
                )
            })
        }
        // Reading state.value here makes the row recompose whenever the save status string
        // changes.
        SaveNote(note, state.value, Modifier.align(Alignment.CenterVertically))
        // Done reads idRef[0] only after flushNow returns, so it uses whatever id the flush left
        // in that slot.
        Btn(
            "Done",
            "primary",
            onClick = {
                // Flush pending changes, then go to the record's view,
                // or back to the list when there is no id yet.
                flushNow(timer, latest, busy, schedule, idRef, resource, app, saved, state, idState, errsState, cur, tabState)
                val id = idRef[0]
                app.go(if (id != 0) "$base/view/$id" else base)
            },
        )
    }
}
