package com.jetbrains.toolbox.tools.model.subscription

import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.platform.image.ImageKey

/** The subscription as one item of the available-subscriptions list ([Subscription.item]); [background] is the glow drawn behind it (none when null). */
data class SubscriptionItem(val description: LocalizableString, val background: SubscriptionItemBackground? = null)

/** The icon drawn behind an available-subscription item and how it moves while the item is hovered. */
data class SubscriptionItemBackground(val icon: ImageKey, val animation: SubscriptionItemAnimation)

/** Icon geometry ([size], [offset] padding, [rotate] degrees, [scale]) and its [opacity] at rest (from) and hovered (to). */
data class SubscriptionItemAnimation(val opacity: Range, val size: Dp, val offset: Dp, val rotate: Float, val scale: Float) {
    data class Range(val from: Float, val to: Float)
}
