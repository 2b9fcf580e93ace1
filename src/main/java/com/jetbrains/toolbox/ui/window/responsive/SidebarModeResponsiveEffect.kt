package com.jetbrains.toolbox.ui.window.responsive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import org.jetbrains.crystal.LocalWindowDescriptor

/**
 * A helper that applies responsive sidebar mode adaptation in response to window width change.
 * The mode is only changed when the width crosses a breakpoint and the current mode
 * lies on the other side of the new target mode in the direction of the resize.
 */
@Composable
fun SidebarModeResponsiveEffect(
    initialSidebarMode: SidebarMode,
    onSidebarModeChange: (SidebarMode) -> Unit,
) {
    val windowWidth = LocalWindowDescriptor.current.size.width
    // Read inside the effect without being a key, so a mode change alone never reruns the
    // adaptation.
    val currentSidebarMode by rememberUpdatedState(newValue = initialSidebarMode)
    var prevWindowWidth by remember { mutableStateOf<Dp?>(null) }

    LaunchedEffect(windowWidth) {
        // Copied before the overwrite so the comparison uses the width from the previous run.
        val prevWindowWidthCopy = prevWindowWidth
        // Always update prevWindowWidth to track current width
        prevWindowWidth = windowWidth

        // Skip if we don't have a baseline yet (first run) or no change
        val shouldProceed = prevWindowWidthCopy != null && prevWindowWidthCopy != windowWidth
        if (!shouldProceed) {
            return@LaunchedEffect
        }

        // prevWindowWidthCopy is guaranteed to be non-null now
        val actualPrevWidth = prevWindowWidthCopy

        val windowIsShrinking = windowWidth < actualPrevWidth

        val newTargetMode = sidebarModeForWidth(windowWidth)
        val prevTargetMode = sidebarModeForWidth(actualPrevWidth)

        // Only apply if breakpoint changed
        if (newTargetMode == prevTargetMode) {
            return@LaunchedEffect
        }

        // When shrinking, only switch if the current mode is past the target
        if (windowIsShrinking && currentSidebarMode.ordinal > newTargetMode.ordinal) {
            onSidebarModeChange(newTargetMode)
            return@LaunchedEffect
        }

        // A mode already at or past the target is left unchanged, e.g. 500→600 dp switches only if
        // its ordinal is below Full's.
        if (!windowIsShrinking && currentSidebarMode.ordinal < newTargetMode.ordinal) {
            onSidebarModeChange(newTargetMode)
        }
    }
}
