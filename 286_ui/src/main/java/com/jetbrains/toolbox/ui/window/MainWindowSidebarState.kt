/*
 * Builds the main window's sidebar state for Compose. It reads the persisted sidebar entity to
 * choose a mode and width, and it animates width changes only after a toggle or a responsive mode
 * change asks for it. It also hands back callbacks that write the mode and width back to the
 * database. A long-lived effect reports settled mode and width changes to usage statistics. The
 * returned object is a fresh snapshot on every recomposition, so callers should read its values
 * each time rather than keep an old instance.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.LocalWindowDescriptor as localWindowDescriptor
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.mainwindow.SidebarModeSpec
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.ui.window.responsive.sidebarModeForWidth
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import org.tinylog.kotlin.Logger

@Composable
fun rememberMainWindowSidebarState(
    defaultSidebarWidth: Dp,
    compactSidebarWidth: Dp,
    hiddenSidebarWidth: Dp,
    statisticsManager: StatisticsManager,
): MainWindowSidebarState {
    val windowDescriptor = localWindowDescriptor.current

    val mainSidebarStateEntity = MainSidebarStateEntity.singleOrNull()
    val mode = mainSidebarStateEntity?.mode ?: SidebarMode.default
    // Keying remember on the stored mode reseeds the local state whenever the database reports a
    // different mode. Local updates made by drag or mode-change callbacks last only until then.
    val sidebarModeState = remember(mode) { mutableStateOf(mode) }
    val sidebarWidth = when (sidebarModeState.value) {
        // Only Full mode uses a stored width, and the default applies only when no entity exists.
        // Compact and Hidden always use the fixed widths passed in.
        SidebarMode.Full -> MainSidebarStateEntity.singleOrNull()?.width ?: defaultSidebarWidth
        SidebarMode.Compact -> compactSidebarWidth
        SidebarMode.Hidden -> hiddenSidebarWidth
    }
    val animateSidebarWidthState = remember { mutableStateOf(false) }
    // snap() makes width changes instant, so a drag follows the pointer. The animated spec is used
    // only while the flag is set, and the finished listener clears it so the next change snaps
    // again.
    val animationSpec = if (animateSidebarWidthState.value) sidebarAnimationSpec<Dp>() else snap()
    val maybeAnimatedSidebarWidth = animateDpAsState(sidebarWidth, animationSpec, finishedListener = {
        animateSidebarWidthState.value = false
    })

    val toggleSidebarState = changeDatabase {
        // The branch depends on the responsive mode for the current window width, not on the
        // stored mode. So the same click can behave differently after the window is resized.
        val currentMode = sidebarModeForWidth(windowDescriptor.size.width)
        if (currentMode == SidebarMode.Full) {
            // in full mode, cycle between full + hidden
            MainSidebarStateEntity.toggleState(this)
        } else {
            // in compact and hidden mode, toggle compact-full states
            MainSidebarStateEntity.toggleCompactState(this)
        }
    }
    val toggleSidebarStateAnimated = {
        animateSidebarWidthState.value = true
        toggleSidebarState()
    }
    val setSidebarWidth = changeDatabase { newSidebarWidth: Dp ->
        MainSidebarStateEntity.setWidth(this, newSidebarWidth)
    }
    val setSidebarState = changeDatabase { newSidebarMode: SidebarMode ->
        MainSidebarStateEntity.setState(this, newSidebarMode)
    }

    SidebarStateFusEffect(
        statisticsManager,
        mode = { sidebarModeState.value },
        fullWidth = { sidebarWidth }
    )

    // Local state is updated before the database write, so the new mode shows at once. The flag is
    // then raised so the resulting width change animates instead of snapping.
    val onSidebarModeChange = { newSidebarMode: SidebarMode ->
        sidebarModeState.value = newSidebarMode
        setSidebarState(newSidebarMode)
        animateSidebarWidthState.value = true
    }

    val onToggleSidebarDoubleClick = {
        statisticsManager.logger.log(Fus.Counters.UI.mainSidebarDoubleClick)
        toggleSidebarStateAnimated()
    }

    // used for dragging between different modes: the dragged width decides the resulting mode
    val onSidebarDragged = { newSidebarWidth: Dp ->
        statisticsManager.logger.log(Fus.Counters.UI.mainSidebarDrag)

        if (newSidebarWidth == compactSidebarWidth) {
            // The match uses exact Dp equality. A drag ending exactly on compactSidebarWidth
            // becomes Compact, and any other width outside the two fixed ones becomes Full.
            sidebarModeState.value = SidebarMode.Compact
            setSidebarState(SidebarMode.Compact)
        } else if (newSidebarWidth == hiddenSidebarWidth) {
            sidebarModeState.value = SidebarMode.Hidden
            setSidebarState(SidebarMode.Hidden)
        } else {
            sidebarModeState.value = SidebarMode.Full
            setSidebarState(SidebarMode.Full)
            // Only Full mode saves the dragged width, so the last full width survives a drag to
            // Compact or Hidden.
            setSidebarWidth(newSidebarWidth)
        }

        Logger.info("Main sidebar dragged to ${sidebarModeState.value} mode (based on width: $newSidebarWidth)")
    }


    return MainWindowSidebarState(
        sidebarModeState.value,
        maybeAnimatedSidebarWidth.value,
        animateSidebarWidthState.value,
        toggleSidebarStateAnimated,
        onSidebarModeChange,
        onToggleSidebarDoubleClick,
        onSidebarDragged
    )
}

@Composable
private fun SidebarStateFusEffect(statisticsManager: StatisticsManager, mode: () -> SidebarMode, fullWidth: () -> Dp) {
    val latestMode = rememberUpdatedState(mode)
    val latestFullWidth = rememberUpdatedState(fullWidth)
    // Keying on Unit starts the flow once. rememberUpdatedState lets it read the latest lambdas
    // without restarting.
    LaunchedEffect(Unit) {
        snapshotFlow {
            val currentMode = latestMode.value()
            // Width is reported only in Full mode, truncated to whole dp: for example, 240.7dp
            // becomes 240. In other modes it is null, so only mode changes emit.
            val currentWidth = if (currentMode == SidebarMode.Full) latestFullWidth.value().value.toInt() else null
            Pair(currentMode, currentWidth)
        }
            .drop(1) // skip initial value, we don't care about it for Fus
            .debounce(500.milliseconds) // add a bit of wait time before pushing events for continuous changes to dragging the sidebar
            .distinctUntilChanged() // we don't care to track if something went back to the same state
            .collect { (currentMode, currentWidth) ->
                statisticsManager.logger.log(Fus.Counters.UI.mainSidebarStateChanged(currentMode, currentWidth))
            }
    }
}

/**
 * Holds one recomposition's mode and width together with callbacks that change them. The animation
 * flag is private and exposed only through modeSpec.
 */
class MainWindowSidebarState(
  val mode: SidebarMode,
  val animatedWidth: Dp,
  private val animated: Boolean,
  val onToggle: () -> Unit,
  val onResponsiveModeChange: (SidebarMode) -> Unit,
  val onDoubleClick: () -> Unit,
  val onDrag: (Dp) -> Unit,
) {
  /**
   * A new spec is built on each access from the current mode and animation flag.
   */
  val modeSpec: SidebarModeSpec
    get() = SidebarModeSpec(mode, animated)
}
