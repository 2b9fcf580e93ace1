package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId

/** One entry of the available-subscriptions list: what the list filters on and the item shows. */
data class SubscriptionViewState(
    val id: SubscriptionId,
    val name: String,
    val description: LocalizableString,
    val icon: ImageResource,
    val toolNamesLookup: List<String>,
)
