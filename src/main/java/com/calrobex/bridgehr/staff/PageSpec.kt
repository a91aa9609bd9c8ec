/*
 * Spec pairing a page with an icon; as a data class, it compares equal on both.
 */
package com.calrobex.bridgehr.staff

data class PageSpec(val page: String, val icon: String) : Spec
