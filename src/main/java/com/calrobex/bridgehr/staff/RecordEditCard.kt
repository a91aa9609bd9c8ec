/*
 * Renders the edit form for one record of a resource. It shows an optional centred picture picker,
 * then a grid of untabbed head fields, then a tab strip with a grid for the current page's fields.
 * Every field input sends its edits through recordEditUpdate with the shared vals, latest,
 * schedule and v. The company selector does those steps inline instead: it stores the copied
 * object in v and latest[0], then invokes schedule.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.copyWith
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.ClientSelect
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.Tabs
import kotlinx.serialization.json.JsonObject

@Composable internal fun ColumnScope.RecordEditCard(
    editPic: FieldDef?, vals: JsonObject, pages: List<String>, cur: String,
    rs: ResourceDef, errPages: Set<String>, errs: MutableState<Map<String, String>>,
    latest: Array<JsonObject?>, schedule: MutableState<((JsonObject, Long) -> Unit)?>,
    v: MutableState<JsonObject>, app: Ctx, head: List<FieldDef>, tenant: Int,
    tab: MutableState<String>
) {
    // Profile picture picker shown above the form; changes go through the same update
    // path as any other field.
    if (editPic != null) {
        // Joins first and last name and trims, so a record with only first_name "Ana" gives "Ana"
        // rather than "Ana ". If both names are empty the result is "", and the record title is
        // used instead.
        val nameForAvatar = (str(vals, "first_name") + " " + str(vals, "last_name")).trim()
        val avatarInitials = initials(nameForAvatar.ifEmpty { titleOf(rs, vals) })
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // An empty stored picture value is passed as null.
            PicturePicker(editPic.label, str(vals, editPic.name).takeIf { it.isNotEmpty() },
                initials = avatarInitials, error = errs.value[editPic.name], disabled = editPic.readOnly,
                onChange = { f -> recordEditUpdate(vals, latest, schedule, v, editPic, f) })
        }
    }
    // Head fields are compared with the picture field by identity, so the picture is not drawn a
    // second time in the grid.
    FormGrid { ->
        if (rs.tenant && app.me.isBridge) {
            Field("Company *", errs.value["tenant_id"]) {
                // The selector invokes schedule with 50L. If schedule is still null it throws
                // UninitializedPropertyAccessException.
                ClientSelect(
                    value = tenant,
                    onChange = { id ->
                        val upd = copyWith(vals, "tenant_id" to id)
                        v.value = upd; latest[0] = upd
                        (schedule.value ?: throw UninitializedPropertyAccessException(
                            "lateinit property schedule has not been initialized"
                        )).invoke(upd, 50L)
                    },
                    required = true
                )
            }
        }
        // The un-tabbed fields (the tabs below hold the rest); the picture is rendered
        // above the grid instead.
        head.filter { it !== editPic }.forEach { f ->
            FieldInput(
                f, vals[f.name], errs.value[f.name],
                tenant = if (rs.tenant) tenant else 0, readOnlyResolved = f.readOnly, res = rs.name,
                onChange = { fv -> recordEditUpdate(vals, latest, schedule, v, f, fv) }
            )
        }
    }
    if (pages.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        // Each page name serves as both the tab key and its label, and pages in errPages are
        // flagged as having errors.
        Tabs(pages.map { it to it }, cur, { setTab(rs, tab, it) }, errTabs = errPages)
        // Lists only the fields whose tab equals cur. As in the head grid, tenant is passed as 0
        // for resources that are not tenant-scoped.
        FormGrid(Modifier.padding(top = 6.dp)) { ->
            rs.fields.filter { it.tab == cur }.forEach { f ->
                FieldInput(
                    f, vals[f.name], errs.value[f.name],
                    tenant = if (rs.tenant) tenant else 0, readOnlyResolved = f.readOnly, res = rs.name,
                    onChange = { fv -> recordEditUpdate(vals, latest, schedule, v, f, fv) }
                )
            }
        }
    }
}
