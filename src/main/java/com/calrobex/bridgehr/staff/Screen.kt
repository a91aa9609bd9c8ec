package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.LinkBtn
import com.calrobex.bridgehr.ui.LocalApp
import com.calrobex.bridgehr.ui.Me
import com.calrobex.bridgehr.ui.Muted
import com.calrobex.bridgehr.ui.NavPage
import com.calrobex.bridgehr.ui.Page

/**
 * The one dispatch from a route to its screen. `s` is the path's segments padded with "", so `s[0]` is the
 * section, `s[1]` the mode ("view", "edit", "new" …) and `s[2]` the id; [query] holds `?a=b`, [resolved] the
 * nav page and module. A screen's entry is one line here; routes without one show [NotYet].
 */
@Composable
internal fun Screen(path: String, query: Map<String, String>, resolved: Resolved, me: Me, shell: ShellMap) {
    // Padding guarantees s[0], s[1] and s[2] exist. "/payroll/view/12" gives s[0..2] = "payroll",
    // "view", "12"; "/" gives "" and falls to NotYet.
    val s = path.split('/').filter { it.isNotEmpty() } + listOf("", "", "")
    // Most routes need a nav page. Settings and profile below are reached without one.
    val open = resolved.page != null
    when {
        s[0] == "settings" -> SettingsHub(shell)
        open && s[0] == "dashboard" -> Dashboard()
        open && s[0] == "reports" -> Reports()
        open && s[0] == "users" -> Users()
        open && s[0] == "roles" -> Roles()
        open && s[0] == "modules" -> Modules()
        open && s[0] == "audit" -> Audit()
        open && s[0] == "messages" -> Notifications()
        open && s[0] == "integrations" -> Integrations()
        open && s[0] == "company" -> CompanyProfile()
        // The first matching branch wins, so "setup/new" must come before plain "setup". The
        // payroll, payouts and invoices sub-routes likewise sit above their section's fallback.
        open && s[0] == "setup" && s[1] == "new" -> NewClient()
        // A missing or non-numeric ?client= falls back to the app's current client.
        open && s[0] == "setup" -> SetupWizard(query["client"]?.toIntOrNull() ?: LocalApp.current.client)
        open && s[0] == "approvals" -> Approvals()
        open && s[0] == "approval-rules" -> ApprovalRules()
        open && s[0] == "leave" -> Leave()
        open && s[0] == "attendance" -> Attendance()
        open && s[0] == "field" -> FieldReview()
        s[0] == "profile" -> ProfilePage()
        // A missing or non-numeric id becomes 0.
        open && s[0] == "payroll" && s[1] == "view" -> PayrollRun(s[2].toIntOrNull() ?: 0)
        open && s[0] == "payroll" && s[1] == "payslips" -> RunPayslips(s[2].toIntOrNull() ?: 0)
        open && s[0] == "payroll" && s[1] == "payslip" -> PayslipDoc(s[2].toIntOrNull() ?: 0)
        open && s[0] == "payroll" && s[1] == "p9" -> P9Cards("run=${s[2]}")
        // The year comes from ?year=; it is "" when absent.
        open && s[0] == "payroll" && s[1] == "p9-card" -> P9Cards("employee=${s[2]}&year=${query["year"].orEmpty()}")
        open && s[0] == "payroll" -> PayrollRuns()
        open && s[0] == "statutory" -> Statutory()
        open && s[0] == "payouts" && s[1] == "view" -> PayoutBatch(s[2].toIntOrNull() ?: 0)
        open && s[0] == "payouts" -> Payouts()
        // Every records-kind page is caught here, so the casual and invoice routes below are
        // reached only when their page has another kind.
        resolved.page?.kind == "records" -> Records(resolved.page, resolved.rest)
        open && s[0] == "casual" && s[1] == "wht-certificate" -> WhtCertificate(s[2].toIntOrNull() ?: 0, query["period"].orEmpty())
        open && s[0] == "casual" -> Casual()
        open && s[0] == "invoices" && s[1] == "view" -> InvoiceDoc(s[2].toIntOrNull() ?: 0)
        open && (s[0] == "invoices" || s[0] == "receipts") -> Invoices()
        else -> NotYet(path, resolved.page)
    }
}

/** The Settings hub: the settings pages the user may open, by group. */
@Composable
private fun SettingsHub(shell: ShellMap) {
    val app = LocalApp.current
    Page("Settings") {
        // Only groups and pages present in shell are listed.
        for (g in shell.settings) Card(g.title) { for (p in g.pages) LinkBtn(p.label) { app.go(p.path) } }
    }
}

/** A route whose screen is not in the app yet, or that no nav page of the user covers. */
@Composable
private fun NotYet(path: String, page: NavPage?) = Page(page?.label ?: "Page not found") {
    // The wording depends on whether any nav page matched the path.
    Muted(if (page != null) "“$path” is not available in the app yet." else "There is no page at “$path”, or it isn't open to you.")
}
