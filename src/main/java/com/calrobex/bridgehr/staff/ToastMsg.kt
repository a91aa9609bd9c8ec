/*
 * Holds one toast: its text, optional tone and action, and a `nanoTime`-based id.
 */
package com.calrobex.bridgehr.staff

internal class ToastMsg(val msg: String, val tone: String?, val action: Pair<String, () -> Unit>? = null, val id: Long = System.nanoTime())
