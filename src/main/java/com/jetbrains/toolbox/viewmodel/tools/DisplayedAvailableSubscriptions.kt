package com.jetbrains.toolbox.viewmodel.tools

/** The available-subscriptions section of the tools list: still loading, or the subscriptions to show. */
sealed interface DisplayedAvailableSubscriptions {
    data object Loading : DisplayedAvailableSubscriptions

    data class Subscriptions(
        val subscriptions: List<SubscriptionViewState> = emptyList(),
        val installationAllowed: Boolean = true,
    ) : DisplayedAvailableSubscriptions {
        companion object {
            val empty = Subscriptions()
        }
    }
}
