package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.DataState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class PayoutBatchPoller(val status: String?, val d: DataState)

// Only a released batch is polled; it reloads every two seconds.
internal suspend operator fun PayoutBatchPoller.invoke(scope: CoroutineScope) { if (status == "released") { delay(2000L); while (true) { d.load(); delay(2000L) } } }
