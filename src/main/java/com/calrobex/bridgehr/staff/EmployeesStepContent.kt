/*
 * Renders an onboarding step for adding staff to one client, either by importing a spreadsheet or
 * by entering a single person. The class holds the caller's shared state and passes it through:
 * the picked file, the imported count and the problem list go to the import card, while the form
 * and branch options feed the manual card. Adding a person posts one employee record, then resets
 * the form and refreshes the employee count and step status.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.Picked
import com.calrobex.bridgehr.copyWith
import com.calrobex.bridgehr.has
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Check
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.Select
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

/**
 * All state is owned by the caller and only read or written here, so several screens can share the
 * same file, count, problems and form.
 */
internal class EmployeesStepContent(
    private val pick: (Array<String>) -> Unit,
    private val app: Ctx,
    private val clientId: Int,
    private val reloadStatus: () -> Unit,
    private val sites: DataState,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val file: androidx.compose.runtime.MutableState<Picked?>,
    private val count: androidx.compose.runtime.MutableIntState,
    private val problems: androidx.compose.runtime.MutableState<List<String>>,
    private val form: Form,
    private val options: List<JsonObject>,
) {
    @Composable
    operator fun invoke() {
        Card(
            "Import a spreadsheet",
            "Fastest for more than a few people",
        ) {
            importSpreadsheet(
                pick,
                app,
                clientId,
                reloadStatus,
                sites,
                scope,
                context,
                file,
                count,
                problems,
            )
        }

        Card(
            "Or add one person",
        ) {
            FormGrid {
                Field("Staff no. *", form.err("staff_no")) { staffNoInput(form) }
                Field("Job title *", form.err("job_title")) { jobTitleInput(form) }
                Field("First name *", form.err("first_name")) { firstNameInput(form) }
                Field("Last name *", form.err("last_name")) { lastNameInput(form) }
                Field("National ID *", form.err("national_id")) { nationalIdInput(form) }
                Field("Phone (M-Pesa) *", form.err("phone")) { phoneInput(form) }
                Field("Basic salary *", form.err("basic_salary")) { basicSalaryInput(form) }
                Field("Hire date *", form.err("hire_date")) { hireDateInput(form) }
                // Branch — optional.
                Field("Branch") {
                    Select(
                        form.s("site_id"),
                        listOf("" to "—") +
                            options.map { it["id"].jsText() to it.str("label") },
                        { form.set("site_id" to it) },
                    )
                }
                Check(form.b("field_staff"), { form.set("field_staff" to it) }, "Works in the field (GPS check-in)")
            }
            Btn(
                "Add employee",
                onClick = {
                    try {
                        form.wrap {
                            // If the form has no value yet, a blank employee is posted instead.
                            val v = form.v ?: blankEmployee()
                            app.api.post(
                                "/v1/r/employees",
                                v.copyWith(
                                    "tenant_id" to clientId,
                                    // The M-Pesa line is the mobile line.
                                    "mpesa_phone" to v["phone"],
                                    "payout_method" to "mpesa",
                                    "contract_type" to "permanent",
                                    "status" to "active",
                                    "site_id" to if (v.has("site_id")) v["site_id"].jsText().jsNum() else null,
                                ),
                            )
                        }
                        // The name is read here, before the next line replaces the form value with
                        // a blank employee.
                        app.toast("${form.s("first_name")} added. Their app PIN is the last 4 digits of their ID.")
                        form.v = blankEmployee()
                        // This runs only after a successful post, because any exception jumps past
                        // the reset and the refresh.
                        refreshEmployees(app, clientId, reloadStatus, count)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that coroutine cancellation still
                        // propagates, while every other exception is swallowed below.
                        throw e
                    } catch (e: Exception) {
                        // A failed save leaves the form as it is.
                    }
                },
            )
        }
    }
}
