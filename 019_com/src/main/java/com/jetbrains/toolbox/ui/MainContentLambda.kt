/*
 * Draws the main window content as a composable. When the current screen allows navigation and the
 * window is in wide mode, it places a resizable sidebar beside the screen body; otherwise it draws
 * only the main screen body. Sidebar mode and width come from the single MainSidebarStateEntity
 * record, which is mirrored into a local state. The header toggle, the responsive-width effect and
 * drag resizing update both the local copy and the database, and the local copy is also handed to
 * the sidebar content. Width changes snap by default and animate only while a shared flag is set.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.views.HorizontalSplitPane
import com.jetbrains.toolbox.ui.views.CompactSidebarWidth
import com.jetbrains.toolbox.ui.views.DefaultSidebarWidth
import com.jetbrains.toolbox.ui.views.HiddenSidebarWidth
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.ui.window.responsive.SidebarModeResponsiveEffect
import com.jetbrains.toolbox.ui.window.responsive.sidebarModeForWidth
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.geometry.unit
import org.tinylog.kotlin.Logger

internal class MainContentLambda(
    private val wideMode: Boolean,
    private val ui: ToolboxUi,
    private val currentScreen: State<Screen>
) : @Composable () -> Unit {
    @Composable
    operator override fun invoke() {
        // Both conditions are re-read on each recomposition because currentScreen is a State, so
        // switching to a screen that forbids navigation drops the sidebar at once.
        if (currentScreen.value.allowNavigation && wideMode) {
            val headerContentManager = LocalWindowHeaderContentManager.current
            val navigator = LocalNavigator.current
            val windowDescriptor = LocalWindowDescriptor.current
            val entity = MainSidebarStateEntity.singleOrNull()
            val mode = entity?.mode ?: SidebarMode.default
            // Keyed on the persisted mode, so the local copy resets whenever the stored mode
            // changes. Local writes in between show immediately, without waiting for the database
            // round trip.
            val sidebarModeCopy = remember(mode) { mutableStateOf(mode) }
            val sidebarWidth = when (sidebarModeCopy.value) {
                // A full sidebar uses the stored custom width and falls back to
                // DefaultSidebarWidth when no entity exists.
                SidebarMode.Full -> MainSidebarStateEntity.singleOrNull()?.width ?: DefaultSidebarWidth
                SidebarMode.Compact -> CompactSidebarWidth
                SidebarMode.Hidden -> HiddenSidebarWidth
            }
            // Shared with SidebarContentLambda, so actions inside the sidebar can also ask for an
            // animated width change.
            val animateSidebarWidth = remember { mutableStateOf(false) }
            // Width changes snap unless a toggle requested an animation; the flag resets once it finishes
            val spec = if (animateSidebarWidth.value) {
                sidebarAnimationSpec<Dp>()
            } else {
                snap<Dp>()
            }
            // The finished listener clears the flag, so later width changes, such as a drag, snap
            // again instead of animating.
            val maybeAnimatedSidebarWidth by animateDpAsState(
                targetValue = sidebarWidth,
                animationSpec = spec,
                finishedListener = {
                    animateSidebarWidth.value = false
                }
            )
            val toggleSidebarState = changeDatabase {
                // Which toggle runs depends on the current window width: toggleState when that
                // width maps to Full mode, and toggleCompactState otherwise.
                val currentMode = sidebarModeForWidth(windowDescriptor.size.width)
                if (currentMode == SidebarMode.Full) {
                    MainSidebarStateEntity.toggleState()
                } else {
                    MainSidebarStateEntity.toggleCompactState()
                }
            }
            // The flag is set before the database write, so the width change caused by the toggle
            // is animated.
            val toggleSidebarStateAnimated = {
                animateSidebarWidth.value = true
                toggleSidebarState()
            }
            // Called on every composition, so the header always holds a lambda bound to the
            // current navigator and toggle.
            headerContentManager.updateContent(
                MainContentHeaderLambda(
                    navigator = navigator,
                    ui = ui,
                    toggleSidebarState = toggleSidebarStateAnimated
                )
            )
            Row {
                val setSidebarWidth = changeDatabase { width: Dp ->
                    MainSidebarStateEntity.setWidth(width)
                }
                val setSidebarMode = changeDatabase { mode: SidebarMode ->
                    MainSidebarStateEntity.setState(mode)
                }
                val currentSidebarMode = sidebarModeCopy.value
                // When the window size calls for another mode, the local copy and the database are
                // both updated and the transition is animated.
                SidebarModeResponsiveEffect(currentSidebarMode) { newSidebarMode: SidebarMode ->
                    sidebarModeCopy.value = newSidebarMode
                    setSidebarMode(newSidebarMode)
                    animateSidebarWidth.value = true
                }
                val sidebarPadding = PaddingValues(start = 1.unit, top = 0.unit, end = 0.unit, bottom = 1.unit)
                // Double-click on the splitter and the end of a drag each log a usage counter
                // before changing state.
                HorizontalSplitPane(
                    maybeAnimatedSidebarWidth,
                    sidebarModifier = Modifier.padding(bottom = sidebarPadding.calculateBottomPadding()),
                    reverseLayout = false,
                    onClick = {
                        ui.statisticsManager.logger.log(Fus.Counters.UI.mainSidebarDoubleClick)
                        toggleSidebarStateAnimated()
                    },
                    onResizeFinished = { newSidebarWidth: Dp ->
                        ui.statisticsManager.logger.log(Fus.Counters.UI.mainSidebarDrag)
                        // The dragged width decides the mode; only a full sidebar keeps a custom width
                        when (newSidebarWidth) {
                            // Matches by equality, so a drag must end exactly on
                            // CompactSidebarWidth or HiddenSidebarWidth. Any other width, even one
                            // close to those, ends in Full mode.
                            CompactSidebarWidth -> {
                                sidebarModeCopy.value = SidebarMode.Compact
                                setSidebarMode(SidebarMode.Compact)
                            }

                            HiddenSidebarWidth -> {
                                sidebarModeCopy.value = SidebarMode.Hidden
                                setSidebarMode(SidebarMode.Hidden)
                            }

                            else -> {
                                sidebarModeCopy.value = SidebarMode.Full
                                setSidebarMode(SidebarMode.Full)
                                setSidebarWidth(newSidebarWidth)
                            }
                        }
                        Logger.info("Main sidebar dragged to ${sidebarModeCopy.value} mode (based on width: $newSidebarWidth)")
                    },
                    content = SidebarContentLambda(
                        padding = sidebarPadding,
                        ui = ui,
                        sidebarModeCopy = sidebarModeCopy,
                        animateSidebarWidth = animateSidebarWidth
                    ),
                    secondary = SidebarSecondaryLambda(ui = ui)
                )
                // Keyed on Unit, so the effect starts once when this branch enters composition. It
                // keeps the sidebarWidth captured at that time rather than restarting when the
                // width changes.
                LaunchedEffect(Unit, MainContentEffectLambda(sidebarWidth, sidebarModeCopy, ui))
            }
        } else {
            // In this branch no header content is set and no sidebar is drawn.
            ui.MainScreenBody()
        }
    }
}
