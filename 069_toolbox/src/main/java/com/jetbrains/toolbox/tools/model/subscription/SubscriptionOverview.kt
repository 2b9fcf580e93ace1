package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.LocalizableUrl
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.tools.ToolId

/** The subscription's overview page ([Subscription.overview]): its tools by category and the link to buy it. */
data class SubscriptionOverview(
    val toolCategories: List<ToolCategory>,
    val callToAction: CallToAction,
) {
    data class ToolCategory(val name: LocalizableString, val tools: List<Tool>)

    data class Tool(
        val toolId: ToolId,
        val name: String,
        val icon: ImageResource?,
        val platform: Os?,
        val overviewAccess: OverviewAccess,
    )

    data class CallToAction(val text: LocalizableString, val url: LocalizableUrl)
}
