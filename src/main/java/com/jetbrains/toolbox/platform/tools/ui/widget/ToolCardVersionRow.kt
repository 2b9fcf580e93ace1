/*
 * Renders the version line of an installed-tool card. With no pending update, it shows the
 * installed version, adding a localized "Opening…" notice while the launch request is in LAUNCHING
 * state, and returns early. With an update, it builds an annotated string from the current
 * version, an arrow and the update version. When what's-new data exists, the update version
 * becomes a clickable link that logs a usage counter, then issues a navigation request built
 * inside changeDatabase, and a tooltip wraps the whole line.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

import com.jetbrains.toolbox.fus.Fus.Counters
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.platform.navigation.requestMainWindowNavigation
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.RemoteToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.ToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager

import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Single content line for the installed-tool card. Priority:
 *  1. Update available -> "{currentVersion} → {updateVersion}", the update version links to "What's new" when available
 *  2. Launching        -> "{version} Opening…"
 *  3. Otherwise        -> "{version}"
 */
@Composable
internal fun ToolCardVersionRow(
    entity: InstalledToolEntity,
    toolUpdate: ToolUpdateEntity?,
    launchRequest: ToolLaunchRequestEntity?,
) {
    val i18n = LocalI18n.current
    val updateInfo = toolUpdate?.updateInfo
    // An update entity whose updateInfo is null counts as no update. Launch status is only checked
    // on this branch, so an available update hides the "Opening…" notice.
    if (updateInfo == null) {
        val versionText = if (launchRequest?.status == ToolLaunchRequestEntity.Status.LAUNCHING) {
            "${entity.toolInfo.version} ${i18n.tr("Opening\u2026")}"
        } else {
            entity.toolInfo.version
        }
        WithContentColor(CrystalPalette.General.secondaryText) {
            ToolCardSubtitleText(
                text = versionText,
                modifier = Modifier
                    .width(ToolCardDefaults.DescriptionWidth)
                    .testTag("ToolCard.Version"),
            )
        }
        // The early return keeps the update branch from running. Past this point updateInfo is
        // smart-cast to non-null, and toolUpdate is known to be non-null.
        return
    }

    // whatsNew can be null even when an update exists. In that case the update version is plain
    // secondary-coloured text, with no click handler and no tooltip.
    val whatsNew = toolUpdate.whatsNew
    val secondaryColor = CrystalPalette.General.secondaryText.current
    val linkColor = CrystalPalette.Blues.secondaryAccent.current
    val linkHoverColor = CrystalPalette.Blues.secondaryAccentHover.current
    val statisticsManager = LocalStatisticsManager.current
    // The whatsNew null check inside the block lets it be smart-cast. When there is no what's-new
    // data, the request does nothing.
    val requestWhatsNewNavigation = changeDatabase {
        if (whatsNew != null) {
            // Provider and environment ids are added only when a matching remote tool info is
            // found and the field is non-null. Otherwise those keys are left out of the route
            // parameters.
            val whatsNewKey = RemoteToolInfoEntity.findByInstalledTool(entity)
            requestMainWindowNavigation(
                route = "whats-new-in-tool",
                params = buildMap {
                    put("toolName", whatsNew.toolName)
                    put("versionName", updateInfo.versionName)
                    put("buildId", updateInfo.buildNumber.value)
                    put("channelId", whatsNew.toolInstallationId)
                    put("displayForUpdate", "true")
                    whatsNewKey?.providerId?.let { put("providerId", it) }
                    whatsNewKey?.environmentId?.let { put("environmentId", it) }
                },
            )
        }
    }
    // The handler is null exactly when whatsNew is null. Both the link branch and the tooltip test
    // this. On each click, the statistics event is logged before the navigation request runs.
    val onWhatsNewClick: (() -> Unit)? = whatsNew?.let {
        {
            statisticsManager.logger.logVararg(Counters.UI.whatsNew) {
                action = UIAction.OPEN
                generator = UIGenerator.MOUSE
                source = UISource.TOOL_TAB
                withTool(it.toolId, updateInfo.buildNumber)
            }
            requestWhatsNewNavigation()
        }
    }

    // Caps only the current version. A 35-character version keeps its first 30 characters and
    // gains "…", giving 31 characters. Versions of 30 characters or fewer stay unchanged, and the
    // update version is never shortened.
    val truncatedVersion = entity.toolInfo.version.let {
        if (it.length > 30) it.take(30) + "\u2026" else it
    }
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = secondaryColor)) {
            append("$truncatedVersion \u2192 ")
        }
        if (onWhatsNewClick != null) {
            // Hovered, focused and pressed states all share the hover colour. Only the resting
            // state uses the plain link colour.
            withLink(
                LinkAnnotation.Clickable(
                    tag = "whatsNew",
                    linkInteractionListener = { onWhatsNewClick() },
                    styles = TextLinkStyles(
                        style = SpanStyle(color = linkColor),
                        hoveredStyle = SpanStyle(color = linkHoverColor),
                        focusedStyle = SpanStyle(color = linkHoverColor),
                        pressedStyle = SpanStyle(color = linkHoverColor),
                    ),
                )
            ) { append(updateInfo.versionName) }
        } else {
            // Without what's-new data, this span matches the current-version styling, so the whole
            // line reads as plain text.
            withStyle(SpanStyle(color = secondaryColor)) { append(updateInfo.versionName) }
        }
    }
    // The tooltip is only shown while the "What's new" link is active.
    val tooltipContent: (@Composable () -> Unit)? =
        onWhatsNewClick?.let { { Text(i18n.tr("What's new in {{version}}", "version" to updateInfo.versionName)) } }
    // A null tooltip means no tooltip is shown. widthIn(max) lets the text shrink to its content,
    // unlike the fixed width in the no-update branch. Long text wraps up to three lines and then
    // ends in an ellipsis.
    TooltipArea(tooltip = tooltipContent) {
        Text(
            text = text,
            modifier = Modifier
                .widthIn(max = ToolCardDefaults.DescriptionWidth)
                .testTag("ToolCard.Version"),
            fontSize = ToolCardDefaults.Typography.SubtitleSize,
            fontWeight = ToolCardDefaults.Typography.SubtitleWeight,
            lineHeight = ToolCardDefaults.Typography.SubtitleLineHeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
            style = LocalTextStyle.current.merge(
                TextStyle(lineHeightStyle = ToolCardDefaults.TextLineHeightStyle),
            ),
        )
    }
}
