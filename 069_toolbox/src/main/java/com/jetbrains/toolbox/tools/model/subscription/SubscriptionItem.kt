package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.i18n.LocalizableString

/** The subscription as one item of the available-subscriptions list ([Subscription.item]). */
data class SubscriptionItem(val description: LocalizableString)
