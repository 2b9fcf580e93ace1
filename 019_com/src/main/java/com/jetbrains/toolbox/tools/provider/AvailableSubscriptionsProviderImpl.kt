package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.LocalizableUrl
import com.jetbrains.toolbox.manager.FeedV2WithSource
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.ToolCategory
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry

private val AiSolution =
    ToolCategoryTemplate(
        name = trl("AI tools for JetBrains IDEs and VS Code"),
        tools =
        listOf(
            ToolEntryTemplate(
                toolId = ToolEntry.registry.aiAssistant,
                name = "AI Assistant",
                icon = ImageDataLoader.Tools.aiAssistant,
                overviewAccess = OverviewAccessTemplate.Online(ToolEntry.registry.aiAssistant, LocalizableUrl.of("https://www.vendor.example/ai-assistant/")),
            ),
        ),
    )

/**
 * These entries only set toolId, so their name and icon come from the feed or from the template
 * defaults.
 */
private val AppTenJetBrainsIdes =
    ToolCategoryTemplate(
        name = trl("10 JetBrains IDEs"),
        tools =
        listOf(
            ToolEntryTemplate(toolId = ToolEntry.registry.ideaUltimate),
            ToolEntryTemplate(toolId = ToolEntry.registry.phpStorm),
            ToolEntryTemplate(toolId = ToolEntry.registry.pyCharmProfessional),
            ToolEntryTemplate(toolId = ToolEntry.registry.rider),
            ToolEntryTemplate(toolId = ToolEntry.registry.goland),
            ToolEntryTemplate(toolId = ToolEntry.registry.rustRover),
            ToolEntryTemplate(toolId = ToolEntry.registry.cLion),
            ToolEntryTemplate(toolId = ToolEntry.registry.webStorm),
            ToolEntryTemplate(toolId = ToolEntry.registry.rubyMine),
            ToolEntryTemplate(toolId = ToolEntry.registry.dataGrip),
        ),
    )

private val DulJetBrainsIde =
    ToolCategoryTemplate(
        name = trl("JetBrains IDE"),
        tools =
        listOf(
            ToolEntryTemplate(toolId = ToolEntry.registry.rider),
        ),
    )

private val DulVsCodeExtension =
    ToolCategoryTemplate(
        name = trl("Extension for VS Code"),
        tools =
        listOf(
            ToolEntryTemplate(
                toolId = ToolEntry.registry.reSharperVsCode,
                name = "ReSharper for VS Code",
                icon = ImageDataLoader.Tools.reSharper,
                overviewAccess = OverviewAccessTemplate.Online(ToolEntry.registry.reSharperVsCode, LocalizableUrl.of("https://www.vendor.example/dotnet/")),
            ),
        ),
    )

private val ExtensionsAndProductivityTools =
    ToolCategoryTemplate(
        name = trl("Extensions for Visual Studio & productivity tools"),
        tools =
        listOf(
            ToolEntryTemplate(
                toolId = ToolEntry.registry.reSharper,
                name = "ReSharper",
                icon = ImageDataLoader.Tools.reSharper,
                platform = Os.Windows,
                overviewAccess =
                if (Os.isWindows()) {
                    OverviewAccessTemplate.InApp(ToolEntry.registry.reSharperUltimate)
                } else {
                    OverviewAccessTemplate.Online(ToolEntry.registry.reSharper, LocalizableUrl.of("https://www.vendor.example/dotnet/"))
                },
            ),
            ToolEntryTemplate(
                toolId = ToolEntry.registry.reSharperCpp,
                name = "ReSharper C++",
                icon = ImageDataLoader.Tools.reSharperCpp,
                platform = Os.Windows,
                overviewAccess =
                if (Os.isWindows()) {
                    OverviewAccessTemplate.InApp(ToolEntry.registry.reSharperUltimate)
                } else {
                    OverviewAccessTemplate.Online(ToolEntry.registry.reSharperCpp, LocalizableUrl.of("https://www.vendor.example/dotnet/"))
                },
            ),
            ToolEntryTemplate(
                toolId = ToolEntry.registry.dotCover,
                name = "dotCover",
                icon = ImageDataLoader.Tools.dotCover,
                platform = Os.Windows,
                overviewAccess =
                if (Os.isWindows()) {
                    OverviewAccessTemplate.InApp(ToolEntry.registry.reSharperUltimate)
                } else {
                    OverviewAccessTemplate.Online(ToolEntry.registry.dotCover, LocalizableUrl.of("https://www.vendor.example/dotnet/"))
                },
            ),
            ToolEntryTemplate(
                toolId = ToolEntry.registry.dotPeek,
                name = "dotPeek",
                icon = ImageDataLoader.Tools.dotPeek,
                platform = Os.Windows,
                overviewAccess =
                if (Os.isWindows()) {
                    OverviewAccessTemplate.InApp(ToolEntry.registry.reSharperUltimate)
                } else {
                    OverviewAccessTemplate.Online(ToolEntry.registry.dotPeek, LocalizableUrl.of("https://www.vendor.example/dotnet/"))
                },
            ),
            ToolEntryTemplate(toolId = ToolEntry.registry.dotMemory),
            ToolEntryTemplate(toolId = ToolEntry.registry.dotTrace),
        ),
    )

private fun ToolCategoryTemplate.resolve(
    feed: FeedV2WithSource,
    imageCache: ImageCache,
): ToolCategory {
    // Tools keep the template's order. Each one is looked up in the same feed and image cache.
    return ToolCategory(name = name, tools = tools.map { it.resolve(feed, imageCache) })
}

private fun ToolEntryTemplate.resolve(
    feed: FeedV2WithSource,
    imageCache: ImageCache,
): ToolEntry {
    // Null when the feed lacks this tool. If the feed lists the same toolId twice, only the first
    // entry is used.
    val feedTool = feed.tools.firstOrNull { it.toolId == toolId }
    // A name set in the template wins over the feed's name. "Unknown Tool" is used only when
    // neither the template nor the feed supplies one.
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
            // Null means the feed icon could not be cached, so the bundled icon is used instead.
            val imageId = imageCache.cacheImage(feedIcon)
            if (imageId == null) {
                this.icon?.image
            } else {
                // The image may still be missing even after caching succeeds. In that case it
                // falls back to the bundled icon, and the result stays null only if the template
                // has no icon either.
                imageId.image ?: this.icon?.image
            }
        }
    val overviewAccess =
        when (val template = this.overviewAccess) {
            is OverviewAccessTemplate.InApp -> OverviewAccess.InApp(template.toolId, name)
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
