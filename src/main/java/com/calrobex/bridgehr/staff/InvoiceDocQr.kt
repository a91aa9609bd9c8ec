/*
 * Sets the produced state to qrDataUrl of the URL, computed on Dispatchers.Default. An empty URL
 * returns early and leaves the current value unchanged.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val invoiceDocQr: suspend ProduceStateScope<String>.(qrUrl: String) -> Unit =
    invoiceDocQr@ { qrUrl ->
        if (qrUrl.isEmpty()) return@invoiceDocQr
        value = withContext(Dispatchers.Default) { qrDataUrl(qrUrl) }
    }
