/*
 * Renders a role-permission editing page: a horizontally scrolling strip of role cards, a banner
 * about the current role, and a permission matrix. All mutable state comes in from outside: the
 * active role code, the set of selected permission codes, a dirty flag and a pending role switch.
 * Clicking a card switches roles directly, or, when there are unsaved edits, only records the
 * requested role in askState. The toggle helpers add or remove permission codes in the shared
 * selection and set the dirty flag, and they do nothing when canEdit is false.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.ROLE_BLURBS
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Small
import com.calrobex.bridgehr.ui.roleName

import kotlinx.serialization.json.JsonObject

/**
 * Toggles a whole module as one unit. If every code in the module is already selected they are all
 * removed, otherwise they are all added. For example, module {a,b} with selection {a} gives {a,b},
 * and selection {a,b,c} gives {c}. An empty module leaves the selection unchanged but still sets
 * dirty.
 */
private class ToggleModule(private val canEdit: Boolean, private val selState: MutableState<Set<String>>, private val dirtyState: MutableState<Boolean>) : (Pair<String, List<JsonObject>>) -> Unit { override fun invoke(module: Pair<String, List<JsonObject>>) {
                                    if (!canEdit) return
                                    val codes = module.second.map { str(it, "code") }.toSet()
                                    val allSel = selState.value.containsAll(codes)
                                    selState.value = if (allSel) selState.value - codes else selState.value + codes
                                    dirtyState.value = true
                                } }

/**
 * current is the role shown in the banner and may be null. The other constructor values are read
 * during composition, and clicks write back through the MutableState holders.
 */
private class RolesPageContent(
    private val current: JsonObject?,
    private val ctx: Ctx,
    private val modules: List<Pair<String, List<JsonObject>>>,
    private val allActs: List<String>,
    private val canEdit: Boolean,
    private val roles: List<JsonObject>,
    private val roleState: MutableState<String>,
    private val dirtyState: MutableState<Boolean>,
    private val askState: MutableState<String?>,
    private val selState: MutableState<Set<String>>
) {
    /**
     * Declared as an operator extension on ColumnScope, so it is invoked from inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One card per role, in list order. A card is highlighted when its code equals
            // roleState.value.
            roles.forEach { r ->
                val code = str(r, "code")
                val active = code == roleState.value
                val users = int(r, "users")
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (active) Qf.accentSoft else Qf.surface)
                        .border(
                            1.dp,
                            if (active) Qf.accent else Qf.line,
                            RoundedCornerShape(8.dp)
                        )
                        .clickable {
                            // With unsaved changes, ask before switching roles
                            if (dirtyState.value) askState.value = code
                            else roleState.value = code
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = roleName(code),
                            color = if (active) Qf.accent else Qf.ink,
                            fontSize = 14.sp,
                            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal
                        )
                        // Plural suffix: 1 gives " · 1 user", while 0 or 3 give "users".
                        Text(
                            " · $users user" + (if (users == 1) "" else "s"),
                            color = Qf.inkFaint,
                            fontSize = 14.sp
                        )
                    }
                    // A scope of "bridge" is labelled provider staff, and any other scope is
                    // labelled company side.
                    Small(if (str(r, "scope") == "bridge") "Provider staff" else "Company side")
                }
            }
        }

        // The banner appears only when current is non-null. A ROLE_BLURBS entry replaces the
        // role's description, then notes are appended for the viewer's own role and for employees.
        current?.let { r ->
            val blurb = ROLE_BLURBS[str(r, "code")]
            Banner(
                (blurb ?: str(r, "description")) +
                    (if (str(r, "code") == ctx.me.role) " This is your role: you can't remove your own access to this page." else "") +
                    (if (str(r, "code") == "employee") " Employees use the field app; their access is fixed to their own records." else "")
            )
        }

        // Reading selState.value here makes this composable recompose whenever the selection
        // changes. The last argument handles single-page toggles.
        Matrix(
            modules, allActs,
            selState.value,
            canEdit,
            roleToggle(canEdit, selState, dirtyState),
            { page, enabling -> togglePage(canEdit, selState, dirtyState, page, enabling) }
        )
    }
}

/**
 * Adds or removes a single page code depending on enabling, and does nothing when editing is not
 * allowed. dirty is set even when the set does not change, for example when adding a code that is
 * already present.
 */
private fun togglePage(canEdit: Boolean, selState: MutableState<Set<String>>, dirtyState: MutableState<Boolean>, page: JsonObject, enabling: Boolean) {
    if (!canEdit) return
    val wantAll = enabling
    selState.value = if (wantAll) selState.value + str(page, "code") else selState.value - str(page, "code")
    dirtyState.value = true
}
