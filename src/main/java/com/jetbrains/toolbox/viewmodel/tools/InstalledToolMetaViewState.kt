/*
 * Immutable snapshot of one installed tool for display, holding its channel, tool and build
 * identity, title, optional settings, about and what's-new sections, and an optional update footer
 * whose visibility is carried by displayFooter rather than by footer being null.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState

/**
 * Contains data about an installed tool.
 */
data class InstalledToolMetaViewState(
    val channelId: ChannelId,
    val toolId: ToolId,
    val build: BuildNumber,
    val title: String,
    val settings: InstalledToolSettingsViewState?,
    val about: InstalledToolAboutViewState?,
    val whatsNewInUpdate: WhatsNewInUpdate?,
    val footer: ToolUpdateFooterViewState?,
    /**
     * Whether the footer should be displayed.
     */
    val displayFooter: Boolean,
) {
    /**
     * Groups release notes with the version name and build number they describe; sameVersionName
     * is supplied by whoever builds this value and is not derived here.
     */
    data class WhatsNewInUpdate(
        val whatsNew: WhatsNew,
        val versionName: String,
        val buildNumber: BuildNumber,
        val sameVersionName: Boolean
    )
}
