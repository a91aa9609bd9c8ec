/*
 * Carries gross and insurance text, a disabled flag and a date.
 */
package com.calrobex.bridgehr.staff

data class Sample(val gross: String, val insurance: String, val disabled: Boolean, val date: String)
