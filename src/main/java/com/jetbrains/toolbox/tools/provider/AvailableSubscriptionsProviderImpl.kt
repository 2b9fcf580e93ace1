/*
 * Builds the list of subscriptions on offer from fixed templates, filling each tool's name and
 * icon from the latest feed. Each feed value flows through
 * AvailableSubscriptionsProviderImpl.state into parseFeedToSubscriptions. That function resolves
 * every SubscriptionTemplate, then every ToolCategoryTemplate inside it, then every
 * ToolEntryTemplate. Along the way feed icons go through the image manager's cache, and missing
 * feed data falls back to bundled icons or "Unknown Tool". The templates are top-level values
 * built once. The resolve functions are pure apart from the image caching, so each feed emission
 * yields a fresh list in the same order as Subscriptions.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.fus.Product
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.plus
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.LocalizableUrl
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItem
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionOverview
import com.jetbrains.toolbox.tools.model.subscription.ToolCategory
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Its one entry fixes its own name, icon and online overview page, so only the icon can come from
 * the feed, and only when the feed lists this tool with one.
 */
private val AiSolution =
    ToolCategoryTemplate(
        name = trl("AI tools for JetBrains IDEs and VS Code"),
        tools =
        listOf(
            ToolEntryTemplate(
                toolId = ToolEntry.registry.AiAssistant,
                name = "AI Assistant",
                icon = ImageDataLoader.Tools.aiAssistant,
                overviewAccess = OverviewAccessTemplate.Online(ToolEntry.registry.AiAssistant, LocalizableUrl.of("https://www.vendor.example/ai-assistant/")),
            ),
        ),
    )

/**
 * These entries give only a tool id, so resolve takes their names and icons from the feed or its
 * fallbacks. Everything else comes from ToolEntryTemplate's defaults.
 */
private val AppTenJetBrainsIdes =
    ToolCategoryTemplate(
        name = trl("10 JetBrains IDEs"),
        tools =
        listOf(
            ToolEntryTemplate(toolId = ToolEntry.registry.IdeaUltimate),
            ToolEntryTemplate(toolId = ToolEntry.registry.PhpStorm),
            ToolEntryTemplate(toolId = ToolEntry.registry.PyCharmProfessional),
            ToolEntryTemplate(toolId = ToolEntry.registry.Rider),
            ToolEntryTemplate(toolId = ToolEntry.registry.Goland),
            ToolEntryTemplate(toolId = ToolEntry.registry.RustRover),
            ToolEntryTemplate(toolId = ToolEntry.registry.CLion),
            ToolEntryTemplate(toolId = ToolEntry.registry.WebStorm),
            ToolEntryTemplate(toolId = ToolEntry.registry.RubyMine),
            ToolEntryTemplate(toolId = ToolEntry.registry.DataGrip),
        ),
    )

private val DulJetBrainsIde =
    ToolCategoryTemplate(
        name = trl("JetBrains IDE"),
        tools =
        listOf(
            ToolEntryTemplate(toolId = ToolEntry.registry.Rider),
        ),
    )

private val DulVsCodeExtension =
    ToolCategoryTemplate(
        name = trl("Extension for VS Code"),
        tools =
        listOf(
            ToolEntryTemplate(
                toolId = ToolEntry.registry.ReSharperVsCode,
                name = "ReSharper for VS Code",
                icon = ImageDataLoader.Tools.reSharper,
                overviewAccess = OverviewAccessTemplate.Online(ToolEntry.registry.ReSharperVsCode, LocalizableUrl.of("https://www.vendor.example/dotnet/")),
            ),
        ),
    )

/**
 * The first four entries are marked Windows. Their overview access is chosen once, when this
 * property is initialised. When Os.isWindows is true they open in-app; otherwise each links to the
 * same online page under its own id.
 */
private val ExtensionsAndProductivityTools =
    ToolCategoryTemplate(
        name = trl("Extensions for Visual Studio & productivity tools"),
        tools =
        listOf(
            ToolEntryTemplate(
                toolId = ToolEntry.registry.ReSharper,
                name = "ReSharper",
                icon = ImageDataLoader.Tools.reSharper,
                platform = Os.Windows,
                overviewAccess =
                if (Os.isWindows) {
                    OverviewAccessTemplate.InApp(ToolEntry.registry.ReSharperUltimate)
                } else {
                    OverviewAccessTemplate.Online(ToolEntry.registry.ReSharper, LocalizableUrl.of("https://www.vendor.example/dotnet/"))
                },
            ),
            ToolEntryTemplate(
                toolId = ToolEntry.registry.ReSharperCpp,
                name = "ReSharper C++",
                icon = ImageDataLoader.Tools.reSharperCpp,
                platform = Os.Windows,
                overviewAccess =
                if (Os.isWindows) {
                    OverviewAccessTemplate.InApp(ToolEntry.registry.ReSharperUltimate)
                } else {
                    OverviewAccessTemplate.Online(ToolEntry.registry.ReSharperCpp, LocalizableUrl.of("https://www.vendor.example/dotnet/"))
                },
            ),
            ToolEntryTemplate(
                toolId = ToolEntry.registry.DotCover,
                name = "dotCover",
                icon = ImageDataLoader.Tools.dotCover,
                platform = Os.Windows,
                overviewAccess =
                if (Os.isWindows) {
                    OverviewAccessTemplate.InApp(ToolEntry.registry.ReSharperUltimate)
                } else {
                    OverviewAccessTemplate.Online(ToolEntry.registry.DotCover, LocalizableUrl.of("https://www.vendor.example/dotnet/"))
                },
            ),
            ToolEntryTemplate(
                toolId = ToolEntry.registry.DotPeek,
                name = "dotPeek",
                icon = ImageDataLoader.Tools.dotPeek,
                platform = Os.Windows,
                overviewAccess =
                if (Os.isWindows) {
                    OverviewAccessTemplate.InApp(ToolEntry.registry.ReSharperUltimate)
                } else {
                    OverviewAccessTemplate.Online(ToolEntry.registry.DotPeek, LocalizableUrl.of("https://www.vendor.example/dotnet/"))
                },
            ),
            ToolEntryTemplate(toolId = ToolEntry.registry.DotMemory),
            ToolEntryTemplate(toolId = ToolEntry.registry.DotTrace),
        ),
    )

/**
 * Tools keep their template order, and the category name passes through unchanged.
 */
private fun ToolCategoryTemplate.resolve(
    feed: FeedV2WithSource,
    imageCache: ImageCache,
): ToolCategory {
    return ToolCategory(name = name, tools = tools.map { it.resolve(feed, imageCache) })
}

private fun ToolEntryTemplate.resolve(
    feed: FeedV2WithSource,
    imageCache: ImageCache,
): ToolEntry {
    // On duplicate ids in the feed the first match wins. When the feed lacks the tool this is
    // null, and name and icon use the template or the fallbacks.
    val feedTool = feed.tools.firstOrNull { it.toolId == toolId }
    // The template's own name wins over the feed's. For example, AI Assistant always shows its
    // template name, while an id-only entry shows the feed name, or "Unknown Tool" when the feed
    // lacks it.
    val name =
        this.name
            ?: feedTool?.name
            ?: "Unknown Tool"
    // Prefer the icon from the feed, falling back to the template's bundled icon
    val feedIcon = feedTool?.icon
    val icon =
        if (feedIcon == null) {
            this.icon?.image
        } else {
            // The feed icon is cached again on every resolve, so each feed emission caches each
            // feed icon anew.
            val imageId = imageCache.cacheImage(feedIcon)
            // A null id, or an id with no image, falls back to the bundled icon. The icon stays
            // null if the template has none either.
            if (imageId == null) {
                this.icon?.image
            } else {
                imageId.image ?: this.icon?.image
            }
        }
    // The in-app label is the feed name of the target tool id, which can differ from this entry's
    // id, with "Unknown Tool" when the feed lacks it. An online access carries the template's URL
    // unchanged.
    val overviewAccess =
        when (val template = this.overviewAccess) {
            is OverviewAccessTemplate.InApp -> OverviewAccess.InApp(template.toolId, feed.tools.firstOrNull { it.toolId == template.toolId }?.name ?: "Unknown Tool")
            is OverviewAccessTemplate.Online -> OverviewAccess.Online(template.toolId, template.url)
        }
    return ToolEntry(
        toolId = toolId,
        name = name,
        icon = icon,
        platform = platform,
        overviewAccess = overviewAccess,
    )
}

/** A group of tools a subscription's overview lists under one name. */
private class ToolCategoryTemplate(val name: LocalizableString, val tools: List<ToolEntryTemplate>)

/**
 * A subscription on offer: the product its sales code names, its icon, its tool categories (its own first, then the
 * ones both subscriptions share) and the page to buy it.
 */
private class SubscriptionTemplate(
    val id: SubscriptionId,
    val product: Product,
    val icon: ImageResource,
    val categories: List<ToolCategoryTemplate>,
    val buyUrl: LocalizableUrl,
)

/**
 * This order is the order of the state list: APP first, then DUL. Both reuse the same
 * ExtensionsAndProductivityTools and AiSolution category objects.
 */
private val Subscriptions = listOf(
    SubscriptionTemplate(
        SubscriptionId.registry.APP, Product.ALL, ImageDataLoader.Subscriptions.app,
        listOf(AppTenJetBrainsIdes, ExtensionsAndProductivityTools, AiSolution), LocalizableUrl.of("https://www.vendor.example/all/"),
    ),
    SubscriptionTemplate(
        SubscriptionId.registry.DUL, Product.DUL, ImageDataLoader.Subscriptions.dul,
        listOf(DulJetBrainsIde, DulVsCodeExtension, ExtensionsAndProductivityTools, AiSolution), LocalizableUrl.of("https://www.vendor.example/dotnet/"),
    ),
)

/** The subscription with its tools looked up in [feed]; its description names its tool categories. */
private fun SubscriptionTemplate.resolve(feed: FeedV2WithSource, imageCache: ImageCache): Subscription {
    /**
     * Categories are resolved once and reused for both the item text and the overview, so both
     * show the same names in the same order.
     */
    val toolCategories = categories.map { it.resolve(feed, imageCache) }
    /**
     * The item text joins the category names with ", "; for example, names A, B and C become "A,
     * B, C". reduce throws on an empty list, so every template needs at least one category, which
     * both templates here have.
     */
    return Subscription(
        id = id,
        name = product.displayName,
        icon = icon,
        item = SubscriptionItem(toolCategories.map { it.name }.reduce { all, name -> all + notr(", ") + name }),
        overview = SubscriptionOverview(toolCategories, SubscriptionOverview.CallToAction(trl("Buy"), buyUrl)),
    )
}

/** The subscriptions on offer, their tools' names and icons taken from each feed the feed provider gives. */
class AvailableSubscriptionsProviderImpl(
    feedProvider: FeedProvider,
    private val imageManager: ImageManager,
    mainCoroutineScope: CoroutineScope,
) : AvailableSubscriptionsProvider {
    /**
     * Eagerly starts collecting in mainCoroutineScope as soon as the object is built. Readers see
     * an empty list until the first feed value arrives, and every later feed value rebuilds all
     * subscriptions.
     */
    override val state: StateFlow<List<Subscription>> =
        feedProvider.feed.map { parseFeedToSubscriptions(it) }.stateIn(mainCoroutineScope, SharingStarted.Eagerly, emptyList())

    /**
     * The image manager is passed where an ImageCache is expected. The result follows the order of
     * Subscriptions.
     */
    internal fun parseFeedToSubscriptions(feed: FeedV2WithSource): List<Subscription> =
        Subscriptions.map { it.resolve(feed, imageManager) }
}
