package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground

/** One entry of the available-subscriptions list: what the list filters on and the item shows. */
data class SubscriptionViewState(
    val id: SubscriptionId,
    val name: String,
    val description: LocalizableString,
    val icon: ImageResource,
    val toolNamesLookup: List<String>,
    val background: SubscriptionItemBackground? = null,
) {
    companion object {
        /** The list entry of [subscription]; its tools' names are what a search matches besides its own name. */
        fun of(subscription: Subscription) = SubscriptionViewState(
            subscription.id,
            subscription.name,
            subscription.item.description,
            subscription.icon,
            subscription.overview.toolCategories.flatMap { category -> category.tools.map { it.name } },
            subscription.item.background,
        )
    }
}
