/*
 * Display value: text, with optional prefix and unit, both null by default.
 */
package com.calrobex.bridgehr.staff

class DashVal(val text: String, val prefix: String? = null, val unit: String? = null)
