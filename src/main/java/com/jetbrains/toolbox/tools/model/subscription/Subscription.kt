package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.platform.image.ImageResource

/**
 * Represents a tool subscription.
 *
 * @property id Identifier of the subscription.
 * @property name Name of the subscription, used for display purposes.
 * @property icon Icon of the subscription.
 * @property item The subscription item.
 * @property overview The subscription overview.
 */
data class Subscription(
    val id: SubscriptionId,
    val name: String,
    val icon: ImageResource,
    val item: SubscriptionItem,
    val overview: SubscriptionOverview
)
