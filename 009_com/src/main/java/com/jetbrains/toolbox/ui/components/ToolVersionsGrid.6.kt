/*
 * Gives the tool versions grid its shared helpers: thin getters and setters over Compose state, a
 * width recorder that keeps the grid's action buttons at one common width, an install action, and
 * usage-log builders. recordActionWidth turns a measured pixel size into dp and widens the shared
 * actionWidth state. installAvailableBuild first reports a mouse generator to its callback, then
 * starts the install in a coroutine. The UIToolAction extensions fill the OPEN and
 * INSTALL_ONE_MORE_INSTANCE events, one overload for each input type.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState
import kotlinx.coroutines.launch

// This file holds a piece of the tool versions grid: small state accessors, the
// width-recording callback, and the install and logging actions for grid items and menus.

private val defaultInstall: (RemoteFeedItem, FusEnums.UIGenerator) -> Unit = { _, _ -> }

/**
 * Ignores its argument; like the lambda above, it does nothing when called.
 */
private val defaultGeneratorAction: (FusEnums.UIGenerator) -> Unit = { }

private fun readModel(state: State<ModelJson>): ModelJson = state.value

private fun readActionWidth(actionWidth: MutableState<Dp>): Dp = actionWidth.value

private fun writeActionWidth(actionWidth: MutableState<Dp>, value: Dp) {
    actionWidth.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readProgress(progress: State<Float>): Float = progress.value

// Records each button's width once and widens the shared action width to the largest width seen so far.
private fun recordActionWidth(
    mapOfActionWidths: MutableMap<String, Int>,
    density: Float,
    actionWidth: MutableState<Dp>,
    size: IntSize,
    buttonId: String,
) {
    // A buttonId already in the map is skipped, so later resizes of that button are ignored and
    // the shared width never shrinks. Example: 241 px at density 2.0 is 120.5, truncated to 120; a
    // second button of 300 px adds 150, raising actionWidth to 150.dp.
    if (!mapOfActionWidths.containsKey(buttonId)) {
        mapOfActionWidths[buttonId] = (size.width / density).toInt()
        // The map holds the entry just added, so maxOrNull never returns null here and
        // Dp.Unspecified is only a fallback.
        writeActionWidth(actionWidth, mapOfActionWidths.values.maxOrNull()?.dp ?: Dp.Unspecified)
    }
}

private fun forwardInstall(
    onItemInstall: (RemoteFeedItem, FusEnums.UIGenerator) -> Unit,
    availableVersion: RemoteFeedItem,
    generator: FusEnums.UIGenerator,
) {
    onItemInstall(availableVersion, generator)
}

private fun installAvailableBuild(
    availableVersion: RemoteFeedItem,
    onItemInstall: (FusEnums.UIGenerator) -> Unit,
    applicationManager: ApplicationManager,
    availableBuild: String,
) {
    val applicationType = availableVersion.applicationType
    // The callback runs before installBuild starts; the install then runs asynchronously with
    // applicationManager as the coroutine scope, so this returns before installBuild finishes.
    onItemInstall(FusEnums.UIGenerator.MOUSE)
    applicationManager.launch { applicationManager.installBuild(applicationType, availableBuild) }
}

/**
 * Attaches tool details through withTool on the converted feed model, where the overloads below
 * set tool and build directly.
 */
private fun FusFieldDescriptions.UIToolAction.logOpenVersion(availableVersion: RemoteFeedItem) {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
    source = FusEnums.UISource.TOOL_VERSIONS
    withTool(ApplicationManagerModelRemoteFeedItem.fromFeedItem(availableVersion))
}

/**
 * Takes tool and build from an already converted feed model and tags the event with the
 * other-versions source.
 */
private fun FusFieldDescriptions.UIToolAction.logInstallOneMore(item: ApplicationManagerModelRemoteFeedItem) {
    action = FusEnums.UIAction.INSTALL_ONE_MORE_INSTANCE
    generator = FusEnums.UIGenerator.MOUSE
    tool = item.applicationType
    build = item.build
    source = FusEnums.UISource.OTHER_VERSIONS
}

/**
 * Same OPEN event as the feed-item overload, but tool and build come from the UI state's toolId
 * and buildNumber.
 */
private fun FusFieldDescriptions.UIToolAction.logOpenVersion(toolVersion: ToolVersionUiState) {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
    source = FusEnums.UISource.TOOL_VERSIONS
    tool = toolVersion.toolId
    build = toolVersion.buildNumber
}

/**
 * Same install-one-more event as the model overload, with tool and build taken from the
 * distribution id.
 */
private fun FusFieldDescriptions.UIToolAction.logInstallOneMore(distributionId: DistributionId) {
    action = FusEnums.UIAction.INSTALL_ONE_MORE_INSTANCE
    generator = FusEnums.UIGenerator.MOUSE
    tool = distributionId.toolId
    build = distributionId.buildNumber
    source = FusEnums.UISource.OTHER_VERSIONS
}
