/*
 * Shows the settings screen's block of outbound links: one homepage link for the Toolbox App and
 * four extra links, labelled via i18n.tr, for FAQ, keyboard navigation, blog and social media, and
 * issue reporting. Each link's click handler logs one toolOpenWebsite usage event through the
 * statistics manager's logger, always with action OPEN, generator MOUSE and the Toolbox app as
 * tool. Only linkType changes between them, so analytics can tell the link kinds apart.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.HomepageLink
import com.jetbrains.toolbox.ui.components.ToolLink
import name.kropp.kotlinx.gettext.I18n

@Composable
fun SettingsLinksContent(
    i18n: I18n,
    statisticsManager: StatisticsManager
) {
    // The homepage link is the only one built with HomepageLink, and its event is the only one
    // tagged with linkType "homepage".
    HomepageLink(WellKnownApplications.toolbox, "Toolbox App", "https://links.example/app") {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            tool = WellKnownApplications.toolbox
            linkType = "homepage"
        }
    }
    // The first argument of ProductOverviewAdditionalLink holds the same string that the click
    // handler logs as linkType. When adding a link, keep the two in step.
    ToolLink(link = ProductOverviewAdditionalLink("documentation", i18n.tr("FAQ"), "https://links.example/app-faq"), onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            tool = WellKnownApplications.toolbox
            linkType = "documentation"
        }
    })
    // This link and the FAQ link both log "documentation", so usage events cannot tell a
    // keyboard-navigation click from a FAQ click.
    ToolLink(link = ProductOverviewAdditionalLink("documentation", i18n.tr("Keyboard navigation"), "https://links.example/app-shortcuts"), onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            tool = WellKnownApplications.toolbox
            linkType = "documentation"
        }
    })
    ToolLink(link = ProductOverviewAdditionalLink("blog", i18n.tr("Blog and social media"), "https://links.example/app-social"), onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            tool = WellKnownApplications.toolbox
            linkType = "blog"
        }
    })
    // The URL comes from the shared REPORT_ISSUE_URL constant rather than a literal, and the click
    // is logged as "issuetracker".
    ToolLink(link = ProductOverviewAdditionalLink("issuetracker", i18n.tr("Report an issue"), REPORT_ISSUE_URL), onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            tool = WellKnownApplications.toolbox
            linkType = "issuetracker"
        }
    })
}
