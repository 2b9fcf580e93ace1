/*
 * Holds a composable lambda that passes a SubscriptionOverviewViewState unchanged to
 * SubscriptionView; the field is a var, so callers can replace it.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState

internal object SubscriptionComposableSingleton2 {
  internal var `lambda-2`: @Composable (SubscriptionOverviewViewState) -> Unit = { it: SubscriptionOverviewViewState ->
    SubscriptionView(it)
  }
}
