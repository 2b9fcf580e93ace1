/*
 * Provides helpers for the tools list UI: a header row with a fading item count and "New" badge,
 * search predicates for installed tools and subscriptions, a composition local for the viewport
 * size, and a suspend wrapper around tool launches. The launch wrapper logs usage events first,
 * then runs the launch, waits a fixed time and finally calls back, so it must run inside a
 * coroutine.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.valueMatches
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import kotlinx.coroutines.delay
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.RESETTABLE_STATE_TIMEOUT

/**
 * Time openTool waits after launch before calling afterLaunch, taken from the shared
 * resettable-state timeout.
 */
private val openingStateDuration = RESETTABLE_STATE_TIMEOUT

/**
 * Has no default, so reading it where no provider set a value throws "Missing viewport size".
 */
val LocalViewportSize = compositionLocalOf<IntSize> { error("Missing viewport size") }

// Header row: the given content, followed by a fading item count and an optional "new" badge.
@Composable
private fun ColumnHeader(
    count: Int,
    displayIndicators: Boolean,
    modifier: Modifier = Modifier,
    new: Boolean = false,
    content: @Composable () -> Unit,
) {
    val i18n = LocalI18n.current
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        content()
        // The count is shown only while displayIndicators is true, fading in and out as it
        // changes.
        FastFadeInOut(displayIndicators) {
            Text(
                "$count",
                Modifier.padding(horizontal = 6.dp, vertical = 0.dp),
                color = PANEL_LIST_ENTITY_DETAILS_FOREGROUND_COLOR,
                style = PANEL_LIST_ENTITY_DETAILS_FOREGROUND_TEXT_STYLE,
            )
        }
        // The badge needs both flags, so new alone shows nothing while indicators are hidden.
        FastFadeInOut(displayIndicators && new) {
            NewBadge(i18n.getString("New"))
        }
    }
}

/**
 * Divides each dimension by f and truncates toward zero, e.g. IntSize(101, 50) divided by 2f gives
 * IntSize(50, 25).
 */
private fun IntSize.div(f: Float): IntSize {
    return IntSize((width / f).toInt(), (height / f).toInt())
}

/**
 * True if the filter matches the name, the version or the build text; the matching rule itself is
 * in valueMatches.
 */
private fun InstalledToolViewState.matches(filter: String): Boolean = valueMatches(value = name, filter)
        || valueMatches(value = version, filter)
        || valueMatches(value = build.value, filter)

/**
 * The description is localized before matching, so results follow the current language; a match on
 * any single entry of toolNamesLookup is enough.
 */
private fun SubscriptionViewState.matches(filter: String, i18n: I18n): Boolean {
    return valueMatches(value = name, filter)
            || valueMatches(value = description.localize(i18n), filter)
            || toolNamesLookup.any { name -> valueMatches(value = name, filter) }
}

/**
 * Convenience function that wraps the launch of a tool.
 *
 * It logs the usage statistics, runs the launch, waits for the opening state duration and then calls afterLaunch.
 */
internal suspend fun openTool(statisticsManager: StatisticsManager, eventGenerator: FusEnums.UIGenerator, eventType: FusEnums.ToolType, launch: suspend () -> Unit, afterLaunch: () -> Unit, remoteEnvId: DevEnvironmentId?, toolId: ToolId, toolBuild: BuildNumber, windowId: String) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
        toolEventType(eventType)
        uiGenerator(eventGenerator)
        windowId(windowId)
    }
    // The remote click event is logged only when remoteEnvId is non-null; local launches log just
    // the tools counter.
    remoteEnvId?.let {
        statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteToolClick) {
            remoteToolClickRemoteDevEnv(it)
            remoteToolClickToolIdentifier(toolId)
            remoteToolClickBuild(toolBuild)
        }
    }
    // If launch throws, the delay and afterLaunch are skipped, but both events have already been
    // logged.
    launch()
    // The delay is cancellable, so cancelling the calling coroutine here also skips afterLaunch.
    delay(openingStateDuration)
    afterLaunch()
}
