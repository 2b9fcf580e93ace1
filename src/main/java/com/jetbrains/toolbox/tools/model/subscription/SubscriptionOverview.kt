package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.LocalizableUrl

/** The subscription's overview page ([Subscription.overview]): its tools by category and the link to buy it. */
data class SubscriptionOverview(
    val toolCategories: List<ToolCategory>,
    val callToAction: CallToAction,
) {
    data class CallToAction(val text: LocalizableString, val url: LocalizableUrl)
}

/** One category of a subscription's tools, as its overview lists them. */
data class ToolCategory(val name: LocalizableString, val tools: List<ToolEntry>)
