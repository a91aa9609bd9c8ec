/*
 * Wraps a BringIntoViewRequester in a suspend call that returns once its bringIntoView request
 * completes.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Scrolls the variance section into view.
 */
internal class VarianceScroll(
  private val varianceAt: BringIntoViewRequester,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    scope.apply {
      varianceAt.bringIntoView()
    }
  }
}
