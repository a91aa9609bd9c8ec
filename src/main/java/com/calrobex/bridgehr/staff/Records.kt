/*
 * Turns resource definitions from JSON into ResourceDef, FieldDef and Can values, and loads the
 * resource catalogue into composition state. It also derives header labels and tab pages for
 * record screens, and keeps each resource's record ids so a record view can find its neighbours.
 * rememberPager fills the process-wide listIds map when needed, and later pagers reuse it instead
 * of fetching again.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.calrobex.bridgehr.arr
import com.calrobex.bridgehr.bool
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.obj
import com.calrobex.bridgehr.rows
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.strings
import com.calrobex.bridgehr.ui.LocalApi
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.cq
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private val lastTab = HashMap<String, String>()

// Record ids of each resource's list, by resource name, for paging through records.
internal val listIds = HashMap<String, List<Int>>()

internal val EXIT_REASONS = listOf(
    "Resignation", "End of contract", "Dismissal", "Redundancy",
    "Retirement", "Death", "Desertion", "Mutual agreement", "Other",
)

val LocalSmart = compositionLocalOf { mutableStateOf("") }

private val formScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

internal fun parseResource(o: JsonObject): ResourceDef {
    // A missing "can" object becomes an empty one, so Can is still built from the same lookups
    // instead of failing on null.
    val can = obj(o, "can") ?: JsonObject(emptyMap())
    return ResourceDef(
        name = str(o, "name"),
        label = str(o, "label"),
        singular = str(o, "singular"),
        module = str(o, "module"),
        tenant = bool(o, "tenant"),
        fields = arr(o, "fields").map {
            // The arguments are positional and must follow FieldDef's constructor order. A JSON
            // null default becomes Kotlin null, just like a missing key.
            FieldDef(
                str(it, "name"), str(it, "label"), str(it, "type"), bool(it, "required"),
                strings(it, "options"), str(it, "ref"), bool(it, "list"),
                bool(it, "read_only"), bool(it, "sensitive"), str(it, "help"),
                it["default"].let { d -> if (d is kotlinx.serialization.json.JsonNull) null else d }, str(it, "tab"),
                str(it, "thumb"),
            )
        },
        tabs = strings(o, "tabs"),
        help = str(o, "help"),
        can = Can(bool(can, "list"), bool(can, "view"), bool(can, "create"), bool(can, "edit"), bool(can, "archive"), bool(can, "delete")),
    )
}

/** The resource catalogue, loaded once; an empty list when loading fails. */
@Composable
fun rememberMeta(): List<ResourceDef>? {
    val api = LocalApi.current
    // Starts from RecordsMeta.cache, so an already loaded catalogue shows at once. A null result
    // means loading is still under way.
    var meta by remember { mutableStateOf(RecordsMeta.cache) }
    LaunchedEffect(Unit) {
        if (meta != null) return@LaunchedEffect
        // A thrown error and a null result both become an empty list, which tells "failed" apart
        // from "loading".
        meta = runCatching { RecordsMeta.load(api) }.getOrNull() ?: emptyList()
    }
    return meta
}

internal fun eyebrowOf(rs: ResourceDef): String =
    if (rs.module == "CLIENT") "COMPANY" else rs.module

/**
 * Module "HR" with singular "Employee" gives "HR · Employee". Module "CLIENT" with singular
 * "Company" gives just "COMPANY".
 */
internal fun viewEyebrowOf(rs: ResourceDef): String =
    if (eyebrowOf(rs).equals(rs.singular, ignoreCase = true)) eyebrowOf(rs)
    else eyebrowOf(rs) + " · " + rs.singular

/** The declared tabs, followed by any tab that only a field names. */
internal fun pagesOf(rs: ResourceDef): List<String> {
    // Copies the tabs so rs.tabs is not changed. Tabs [Main] with field tabs Main, Pay, Pay give
    // [Main, Pay], in order of first appearance.
    val list = rs.tabs.toMutableList()
    for (def in rs.fields) {
        if (def.tab.isNotEmpty() && !list.contains(def.tab)) {
            list.add(def.tab)
        }
    }
    return list
}

/** The ids of the resource's list and the position of [id] in it (-1 when absent). */
@Composable
internal fun rememberPager(rs: ResourceDef, id: Int): Pair<List<Int>, Int> {
    val app = LocalApp.current
    // Keyed on rs.name, so switching resources resets the state to that resource's cached ids.
    var ids by remember(rs.name) { mutableStateOf(listIds[rs.name] ?: emptyList()) }
    LaunchedEffect(rs.name, id, app.client) {
        if (id == 0) return@LaunchedEffect
        // Fetches only when the cached list lacks this id, which happens when a record is missing
        // from it.
        if ((listIds[rs.name] ?: emptyList()).contains(id)) return@LaunchedEffect
        // A failed fetch is ignored, and the previous ids stay in place.
        runCatching {
            // Tenant resources are scoped to app.client and all others to 0. At most 4999 rows are
            // requested.
            rows(app.api.get(cq("/v1/r/" + rs.name + "?limit=4999", if (rs.tenant) app.client else 0)))
                .map { int(it, "id") }
        }.onSuccess {
            // Stored in the shared map so that other pagers for this resource skip the fetch.
            listIds[rs.name] = it
            ids = it
        }
    }
    return ids to ids.indexOf(id)
}

internal fun JsonObject.raw(k: String) = this[k].let { if (it == null || it is kotlinx.serialization.json.JsonNull) null else it }

internal fun JsonElement?.text(): String = when {
    this == null || this is JsonNull -> ""
    // A string primitive gives its bare content, such as x rather than "x". Objects and arrays
    // give their JSON text.
    this is JsonPrimitive -> contentOrNull ?: ""
    else -> toString()
}
