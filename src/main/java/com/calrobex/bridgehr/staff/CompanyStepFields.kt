/*
 * Builds the company step of the setup form as a composable lambda. Each Field pairs a label, an
 * optional hint and the error that f.err gives for one key with an input bound to that same key on
 * the form. Free-text entries use FInput, with a keyboard type suited to the value, such as email,
 * phone or URI. Industry and county use Choose, with options drawn from meta through
 * companyOptions.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType

import com.calrobex.bridgehr.ui.Field

/**
 * The caller decides where this lambda is composed. Each key appears twice, once in f.err and once
 * in the input, so renaming a key means changing both places to keep errors on the right field.
 */
internal fun CompanyStepFields(f: Form, meta: List<ResourceDef>): @Composable () -> Unit = {
    Field("Registered company name *", f.err("name")) { FInput(f, "name", "", KeyboardType.Text) }
    Field(
        "KRA PIN *", f.err("kra_pin"),
        hint = "On invoices and the P10 return"
    ) { FInput(f, "kra_pin", "", KeyboardType.Text) }
    Field("NSSF employer number", f.err("nssf_employer_no")) { FInput(f, "nssf_employer_no", "", KeyboardType.Text) }
    Field(
        "SHA employer number", f.err("sha_employer_no"),
        hint = "Formerly NHIF"
    ) { FInput(f, "sha_employer_no", "", KeyboardType.Text) }
    Field("HR email", f.err("email")) { FInput(f, "email", "", KeyboardType.Email) }
    Field("Phone", f.err("phone")) { FInput(f, "phone", "", KeyboardType.Phone) }
    Field(
        "Registration no.", f.err("company_registry"),
        hint = "Business registration certificate number"
    ) { FInput(f, "company_registry", "", KeyboardType.Text) }
    Field("Industry", f.err("industry")) { Choose(f, "industry", "Choose…", companyOptions(meta, "industry")) }
    Field("Website", f.err("website")) { FInput(f, "website", "https://", KeyboardType.Uri) }
    Field("Street & building", f.err("address")) { FInput(f, "address", "", KeyboardType.Text) }
    Field("Town / city", f.err("city")) { FInput(f, "city", "", KeyboardType.Text) }
    Field("County", f.err("county")) { Choose(f, "county", "Choose…", companyOptions(meta, "county")) }
    Field(
        "Postal address", f.err("postal_address"),
        hint = "e.g. P.O. Box 12345-00100, Nairobi"
    ) { FInput(f, "postal_address", "", KeyboardType.Text) }
}
