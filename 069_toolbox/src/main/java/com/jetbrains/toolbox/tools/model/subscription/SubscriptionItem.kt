package com.jetbrains.toolbox.tools.model.subscription

/** The subscription as one item of the available-subscriptions list ([Subscription.item]). */
class SubscriptionItem
