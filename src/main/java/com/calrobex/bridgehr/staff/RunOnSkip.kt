/*
 * Awaits the given suspend callback once, returning when it completes.
 */
package com.calrobex.bridgehr.staff

private suspend fun runOnSkip(onSkip: suspend () -> Unit) { onSkip() }
