/*
 * Renders "What's new" links for an installed tool or for the app itself; on click each logs a
 * whatsNew UI counter event, then navigates to a what's-new screen. The two tool variants choose
 * their text from an optional pending update, falling back to a generic label when there is none.
 * When the installed and update versions are equal and distinguishBuilds is set, they name the
 * build instead. The same update-or-installed choice drives both the logged tool and the
 * navigation target.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setText
import androidx.compose.ui.text.AnnotatedString

import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

@Composable
fun WhatsNewInToolLink(
    tool: ApplicationManagerModelLocalEntryModel,
    sourceForFUS: FusEnums.UISource,
    ignoreAvailableUpdate: Boolean = false,
    distinguishBuilds : Boolean = false,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val currentVersion = tool.feedItem
    // Null when updates are ignored or there is no defaultUpdate; the link then says plain "What's
    // new" and the click targets the installed feed item.
    val newVersion = if (ignoreAvailableUpdate) null else tool.defaultUpdate?.let(ApplicationManagerModelRemoteFeedItem::fromFeedItem)
    val linkText: String = newVersion?.let {
        // Example: installed 2024.1 and update 2024.1 with a newer build shows the build text only
        // if distinguishBuilds is true; otherwise the version text, which would look identical to
        // the installed version.
        if ((currentVersion.version == it.version) && distinguishBuilds) {
            return@let i18n.tr("What's new in build {{build}}", "build" to it.build)
        } else {
            return@let i18n.tr("What's new in {{version}}", "version" to it.version)
        }
    } ?: i18n.tr("What's new")

    return Link(text = linkText, onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            setAction(FusEnums.UIAction.OPEN)
            setGenerator(FusEnums.UIGenerator.MOUSE)
            setSource(sourceForFUS)
            // Logs the same item the navigation below opens, so statistics and the screen agree.
            withTool(newVersion ?: currentVersion)
        }
        navigator.navigate(
            Screen.WhatsNewInInstalledTool(
                version = newVersion ?: currentVersion,
                channel = ApplicationIdAndChannel(tool.feedItem.applicationType, tool.channelId),
                isDetected = tool.isDetected,
                installedViaLink = tool.settings?.installedViaLink ?: false
            )
        )
    })
}

@Composable
fun WhatsNewInToolLink(
    state: InstalledToolViewState.WhatsNewInToolViewState,
    sourceForFUS: FusEnums.UISource,
    displayForUpdate: Boolean = true,
    distinguishBuilds: Boolean = false
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    // With displayForUpdate false the update is dropped entirely, so both labels become generic
    // and navigation uses the installed version and build.
    val update = if (displayForUpdate) state.update else null
    val linkText = update?.let {
        if (state.version == it.distributionId.versionName && distinguishBuilds) {
            return@let i18n.tr("What's new in build {{build}}", "build" to it.distributionId.buildNumber)
        } else {
            return@let i18n.tr("What's new in {{version}}", "version" to it.distributionId.versionName)
        }
    } ?: i18n.tr("What's new")

    // Builds a screen-reader label with the same version-or-build choice as linkText, but adds the
    // tool name and passes the number through accessibleVersion.
    val accessibleLinkText = update?.let {
        if (state.version == it.distributionId.versionName && distinguishBuilds) {
            return@let i18n.tr(
                "What's new in {{toolName}} build {{build}}",
                "toolName" to state.toolName,
                "build" to accessibleVersion(it.distributionId.buildNumber),
            )
        } else {
            return@let i18n.tr(
                "What's new in {{toolName}} {{version}}",
                "toolName" to state.toolName,
                "version" to accessibleVersion(it.distributionId.versionName)
            )
        }
    } ?: i18n.tr("What's new in {{toolName}}", "toolName" to state.toolName)

    // The semantics setText makes accessibility services read accessibleLinkText instead of the
    // visible linkText. In navigation, version and build each fall back separately to the
    // installed values when no update is shown. isOnlyUpdate mirrors displayForUpdate.
    Link(
        text = linkText,
        modifier = Modifier.semantics(mergeDescendants = false) { setText(AnnotatedString(accessibleLinkText)) },
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                setAction(FusEnums.UIAction.OPEN)
                setGenerator(FusEnums.UIGenerator.MOUSE)
                setSource(sourceForFUS)
                // Logs the update's build when one is shown, otherwise the installed build.
                withTool(state.toolId, update?.distributionId?.buildNumber ?: state.build)
            }
            navigator.navigate(
                Screen.NewWhatsNewInInstalledTool(
                    toolName = state.toolName,
                    toolVersion = if (displayForUpdate) update?.distributionId?.versionName ?: state.version else state.version,
                    toolBuild = if (displayForUpdate) update?.distributionId?.buildNumber ?: state.build else state.build,
                    channelId = state.channelId,
                    isOnlyUpdate = displayForUpdate
                )
            )
        }
    )
}

@Composable
fun WhatsNewInAppLink(availableUpdate: UpdateInfo) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // Unlike the tool links, this always names the update's version and has no generic fallback,
    // since an UpdateInfo is required.
    return Link(i18n.tr("What's new in {{version}}", "version" to availableUpdate.version), onClick = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            setAction(FusEnums.UIAction.OPEN)
            setGenerator(FusEnums.UIGenerator.MOUSE)
            // Logs the app's own target version rather than a tool; the source is fixed to Toolbox
            // settings instead of being passed in.
            withSelf(availableUpdate.version)
            setSource(FusEnums.UISource.TOOLBOX_SETTINGS)
        }
        navigator.navigate(Screen.WhatsNewInApp(availableUpdate))
    })
}
