package com.jetbrains.toolbox.tools.model.subscription

/** The subscription's overview page ([Subscription.overview]). */
class SubscriptionOverview
