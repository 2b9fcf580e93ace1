package com.jetbrains.toolbox.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.views.HorizontalSplitPane
import com.jetbrains.toolbox.ui.views.CompactSidebarWidth
import com.jetbrains.toolbox.ui.views.DefaultSidebarWidth
import com.jetbrains.toolbox.ui.views.HiddenSidebarWidth
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.ui.window.responsive.SidebarModeResponsiveEffect
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.geometry.unit

class ToolboxUi(
    private val statisticsManager: StatisticsManager,
) {

    @Composable
    private fun mainContentBody(
        wideMode: Boolean,
        currentScreen: State<Screen>,
    ) {
        // The split pane with a sidebar appears only when the screen allows navigation and the
        // window is wide. Otherwise only the main body is shown.
        if (currentScreen.value.allowNavigation && wideMode) {
            val headerContentManager = LocalWindowHeaderContentManager.current
            val navigator = LocalNavigator.current
            val windowDescriptor = LocalWindowDescriptor.current
            val mainSidebarState = MainSidebarStateEntity.singleOrNull()

            // With no sidebar entity stored, SidebarMode.default is used.
            val sidebarMode = mainSidebarState?.mode ?: SidebarMode.default

            //Store separate copy of mode
            val sidebarModeCopy = remember(sidebarMode) {
                // Re-created whenever the stored mode changes, so a local change made here only
                // lasts until the stored mode changes again.
                mutableStateOf(sidebarMode)
            }

            val sidebarWidth = when (sidebarModeCopy.value) {
                // Reads the entity again instead of reusing mainSidebarState, and falls back to
                // DefaultSidebarWidth when there is no entity or it has no width.
                SidebarMode.Full -> MainSidebarStateEntity.singleOrNull()?.width ?: DefaultSidebarWidth
                SidebarMode.Compact -> CompactSidebarWidth
                SidebarMode.Hidden -> HiddenSidebarWidth
            }

            //Boolean variable is used to indicate whether to use the slower sidebar animation or the default snap animation
            val animateSidebarWidth = remember {
                // Starts as false so ordinary width changes, such as dragging, snap at once. Only
                // the explicit toggles turn on the slower animation.
                mutableStateOf(false)
            }

            // snap() jumps straight to the target width with no intermediate frames.
            val animationSpec: AnimationSpec<Dp> = if (isSidebarAnimating(animateSidebarWidth)) sidebarAnimationSpec() else snap()

            // Remembered without keys so the same finishedListener is passed to animateDpAsState
            // on every recomposition.
            val finishAnimation = remember {
                { width: Dp -> sidebarWidthChanged(animateSidebarWidth, width) }
            }

            val maybeAnimatedSidebarWidth =
                animateDpAsState(sidebarWidth, animationSpec = animationSpec, finishedListener = finishAnimation)

            val toggleSidebarState: () -> Unit =
                changeDatabase(remember(windowDescriptor) {
                    { changeScope: ChangeScope ->
                        sidebarWidthEdit(
                            windowDescriptor,
                            changeScope
                        )
                    }
                })

            val toggleSidebarStateAnimated: () -> Unit =
                remember(toggleSidebarState) {
                    {
                        toggleSidebarWidthState(toggleSidebarState, animateSidebarWidth)
                    }
                }

            headerContentManager.updateContent {
                headerContent(navigator, toggleSidebarStateAnimated)
            }

            Row(
                verticalAlignment = Alignment.Top
            ) {
                val setSidebarWidth = changeDatabase(remember { { changeScope: ChangeScope, value: Dp -> setSidebarWidthChange(changeScope, value) } })
                val setSidebarMode = changeDatabase(remember { { changeScope: ChangeScope, value: SidebarMode -> setSidebarModeChange(changeScope, value) } })

                val sidebarModeResponsive = remember(sidebarModeCopy, setSidebarMode) {
                    { windowSidebarMode: SidebarMode -> sidebarModeResponse(setSidebarMode, sidebarModeCopy, animateSidebarWidth, windowSidebarMode) }
                }
                SidebarModeResponsiveEffect(windowSidebarMode = sidebarModeCopy.value, sidebarModeResponsive = sidebarModeResponsive)

                // Arguments are start, top, end, bottom. Only the bottom padding goes to
                // sidebarModifier here.
                val sidebarPadding = PaddingValues(1.unit, 0.unit, 0.unit, 1.unit)

                HorizontalSplitPane(
                    sidebarWidth = animatedSidebarWidth(maybeAnimatedSidebarWidth),
                    sidebarModifier = Modifier.padding(bottom = sidebarPadding.calculateBottomPadding()),
                    start = {
                        sidebarStartPane(sidebarPadding, sidebarModeCopy, animateSidebarWidth)
                    },
                    end = {
                        sidebarEndPane()
                    },
                    onDoubleClick = remember(this@ToolboxUi, toggleSidebarStateAnimated) {
                        {
                            statisticsManager.logger.log(Fus.Counters.UI.mainSidebarDoubleClick)
                            toggleSidebarStateAnimated()
                        }
                    },
                    onEndDragged = remember(this@ToolboxUi, sidebarModeCopy, setSidebarMode, setSidebarWidth) {
                        { value: Dp -> sidebarWidthDragEnd(setSidebarMode, setSidebarWidth, sidebarModeCopy, value) }
                    }
                )
                // Keyed on Unit, so this runs once when the Row enters composition. It uses the
                // width and mode from that first composition, and later changes are not logged
                // here.
                LaunchedEffect(Unit) {
                    mainContentSidebarEffect(sidebarWidth, sidebarModeCopy)
                }
            }

        } else {
            mainScreenBody()
        }
    }

    /**
     * Full counts as opened and Compact as closed. Hidden counts as opened only when the width
     * passed in is above zero.
     */
    private fun mainContentSidebarEffect(
        sidebarWidth: Dp,
        sidebarModeCopy: MutableState<SidebarMode>,
    ) {
        when (sidebarModeCopy.value) {
            SidebarMode.Hidden -> if (sidebarWidth > 0.dp) {
                statisticsManager.logger.log(Fus.Counters.UI.mainSidebarOpened)
            } else {
                statisticsManager.logger.log(Fus.Counters.UI.mainSidebarClosed)
            }

            SidebarMode.Compact -> statisticsManager.logger.log(Fus.Counters.UI.mainSidebarClosed)
            SidebarMode.Full -> statisticsManager.logger.log(Fus.Counters.UI.mainSidebarOpened)
        }
    }

}
