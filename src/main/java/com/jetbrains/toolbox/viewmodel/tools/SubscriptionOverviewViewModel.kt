package com.jetbrains.toolbox.viewmodel.tools

import kotlinx.coroutines.flow.StateFlow

/** The overview screen of one available subscription. */
interface SubscriptionOverviewViewModel {
    val state: StateFlow<SubscriptionOverviewViewState>
}
