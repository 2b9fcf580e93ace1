/*
 * Builds the subscription overview screen's state from a Subscription and the user's installed
 * tools. The companion's of() copies the subscription's id, name, icon and item description. It
 * then maps every overview category to a ToolCategoryViewState, turning each tool into a
 * ToolEntryViewState whose isInstalled flag comes from a set of installed ids, and finally copies
 * the call-to-action text and URL.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.LocalizableUrl
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolItem

/** What the subscription overview screen shows: the subscription, its tools by category and the link to buy it. */
data class SubscriptionOverviewViewState(
    val id: SubscriptionId,
    val name: String,
    val icon: ImageResource,
    val description: LocalizableString,
    val toolCategories: List<ToolCategoryViewState>,
    val callToAction: CallToAction,
) {
    /**
     * The text and link of the buy button, taken unchanged from the subscription's overview.
     */
    data class CallToAction(val text: LocalizableString, val url: LocalizableUrl)

    companion object {
        /** The overview of [subscription]; a tool counts as installed when [installedTools] holds its id. */
        fun of(subscription: Subscription, installedTools: List<ToolItem>): SubscriptionOverviewViewState {
            // A HashSet makes each membership check below constant-time instead of a list scan per
            // tool, and duplicate ids collapse into one.
            val installedIds = installedTools.mapTo(HashSet()) { it.toolId }
            // Categories and tools keep the overview's order, and no categories gives an empty
            // toolCategories.
            return SubscriptionOverviewViewState(
                subscription.id,
                subscription.name,
                subscription.icon,
                subscription.item.description,
                subscription.overview.toolCategories.map { category ->
                    ToolCategoryViewState(category.name, category.tools.map { tool ->
                        ToolCategoryViewState.ToolEntryViewState(
                            tool.toolId, tool.name, tool.icon, tool.platform, tool.toolId in installedIds, tool.overviewAccess
                        )
                    })
                },
                CallToAction(subscription.overview.callToAction.text, subscription.overview.callToAction.url),
            )
        }
    }
}

/**
 * One named category of the overview, with its tools in overview order.
 */
data class ToolCategoryViewState(
    val name: LocalizableString,
    val tools: List<ToolEntryViewState>,
) {
    data class ToolEntryViewState(
        val toolId: ToolId,
        val name: String,
        val icon: Image?,
        val platform: Os?,
        val isInstalled: Boolean,
        val overviewAccess: OverviewAccess,
    )
}
