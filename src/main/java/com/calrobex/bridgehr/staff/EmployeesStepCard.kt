/*
 * Lays out the employee import step: styled instructions, a file picker, an import button, and a
 * danger banner while the problems list is non-empty. The picked file, imported count and problems
 * live in state holders owned by the caller. The same holders are handed to employeesImportAction,
 * so the card reads whatever that action stores in them. importSpreadsheet builds the card and
 * invokes it inside the caller's ColumnScope.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.Picked
import com.calrobex.bridgehr.ui.Banner
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.CSV_TYPES
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Qf
import kotlinx.coroutines.CoroutineScope

/**
 * Onboarding step → Employees: instructions + file pick + "Import
 * employees". Import problems are listed in a danger banner.
 */
class EmployeesStepCard(
    private val pick: (Array<String>) -> Unit,
    private val app: Ctx,
    private val clientId: Int,
    private val reloadStatus: () -> Unit,
    private val sites: DataState,
    private val scope: CoroutineScope,
    private val context: Context,
    private val file: MutableState<Picked?>,
    private val count: MutableIntState,
    private val problems: MutableState<List<String>>,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // The smaller ink text style wraps only the instructions body; the picker, button and
        // banner keep the surrounding style.
        ProvideTextStyle(TextStyle(color = Qf.ink, fontSize = 12.sp, lineHeight = 17.sp)) {
            EmployeesStepBody(sites, scope, context, app)
        }
        // The box shows the picked file's name, which is null until a file is picked; tapping
        // calls the caller's pick callback with CSV_TYPES.
        FilePickBox(file.value?.name) { pick(CSV_TYPES) }
        // The button is enabled only while file holds a pick.
        Btn("Import employees", "primary", enabled = file.value != null,
            onClick = employeesImportAction(
                app, clientId, file, reloadStatus, count, problems))
        // Clearing the problems list hides the banner on the next recomposition.
        if (problems.value.isNotEmpty()) {
            Banner("danger") { with(EmployeesProblemsBanner(problems)) { invoke() } }
        }
    }
}
@Composable fun ColumnScope.importSpreadsheet(pick: (Array<String>) -> Unit, app: Ctx, clientId: Int, reloadStatus: () -> Unit, sites: DataState, scope: CoroutineScope,
    context: Context, file: MutableState<Picked?>, count: MutableIntState, problems: MutableState<List<String>>) =
    with(EmployeesStepCard(pick, app, clientId, reloadStatus, sites, scope, context, file, count, problems)) { invoke() }
