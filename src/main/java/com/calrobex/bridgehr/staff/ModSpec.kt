/*
 * Spec naming a mod, with an optional client label that defaults to null.
 */
package com.calrobex.bridgehr.staff

data class ModSpec(val mod: String, val clientLabel: String? = null) : Spec
