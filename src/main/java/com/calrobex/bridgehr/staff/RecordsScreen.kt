package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Loading
import com.calrobex.bridgehr.ui.NavPage
import com.calrobex.bridgehr.ui.Page
import kotlin.Pair
import kotlinx.serialization.json.JsonObject

/** Generic record screen keyed by a metadata resource name. [mode] picks the
 *  list, view, new or edit screen; view and edit need a non-zero [id].
 *  [base] overrides the default resource path ("/$name"), but the meta record
 *  is still looked up by [name]. */
@Composable
fun RecordsScreen(
    name: String,
    base: String? = null,
    mode: String = "list",
    id: Int = 0,
    relatedTabs: ((JsonObject) -> List<RelatedTab>)? = null,
    extraActions: (@Composable () -> Unit)? = null,
    viewContent: (@Composable (JsonObject) -> Unit)? = null,
    /** Optional new-record action handed to the list view. */
    newAction: Pair<String, String>? = null,
) {
    // Meta is read before any branch, so it stays the first remembered call whatever the mode.
    val meta = rememberMeta()
    // Every child screen gets b; with no base, name "clients" gives "/clients".
    val b = base ?: "/$name"
    when {
        // A null meta means it hasn't loaded yet; an empty list counts as loaded.
        meta == null -> Loading()
        else -> {
            // If two definitions share a name, the first one in meta wins.
            val def = meta.firstOrNull { it.name == name }
            // A null here means meta has loaded but has no entry for this name.
            if (def == null) {
                // An unknown name shows an empty card rather than the list.
                Box(Modifier.padding(16.dp)) { Card {} }
            } else {
                when {
                    // The new screen uses id 0 for a record with no id yet; create permission is
                    // checked here, before any form is shown.
                    mode == "new" -> if (def.can.create) RecordEdit(def, b, 0) else Denied("create", def)
                    // The key on id drops the edit form's remembered state when id changes, so a
                    // form opened for one record never carries its fields over to another; without
                    // a non-zero id this falls through to the list.
                    mode == "edit" && id != 0 -> if (def.can.edit) key(id) { RecordEdit(def, b, id) } else Denied("edit", def)
                    // relatedTabs and viewContent reach only the view screen. With id 0 this also
                    // falls through to the list.
                    mode == "view" && id != 0 -> RecordView(def, b, id, relatedTabs, viewContent)
                    else -> RecordList(def, b, extraActions, newAction)
                }
            }
        }
    }
}

/** A catalogue page's routes under its path: the list, `new`, `view/{id}`, `edit/{id}`; employees bring their smart buttons, companies their contacts and branches. */
@Composable
internal fun Records(page: NavPage, rest: List<String>) =
    RecordsScreen(page.resource, page.path, rest.firstOrNull() ?: "list", rest.getOrNull(1)?.toIntOrNull() ?: 0,
        relatedTabs = if (page.resource == "clients") ::clientRelated else null,
        viewContent = if (page.resource == "employees") { row -> EmployeeButtons(row) } else null)

/**
 * The message lowercases the label, so a label "Employees" with what "edit" reads "Your role can't
 * edit employees."
 */
@Composable
private fun Denied(what: String, rs: ResourceDef) {
    Page(rs.label, eyebrowOf(rs)) { Banner("Your role can't $what ${rs.label.lowercase()}. Ask an admin for access.", "warn") }
}
