/*
 * Rescales the width and height that LocalWindowInfo reports so that the width equals the window
 * descriptor's width multiplied by the screen density. An effect keyed on density, container size
 * and window size computes the new size. A reflective helper then writes it into the MutableState
 * that backs WindowInfo's containerSize.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.IntSize
import org.tinylog.kotlin.Logger

/**
 * This composable fixes the `WindowInfo.containerSize` property.
 * It rescales the `WindowInfo.containerSize` value so that its width matches
 * the application window width multiplied by the current density.
 *
 * The `LocalWindowInfo.current.containerSize` Compose API must be in the density-aware coordinate system.
 */
@Composable
fun WindowContainerSizeFixer() {
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    val windowContainerSize = windowInfo.containerSize
    // The descriptor size's width and height values are copied into a float Size so they can be
    // scaled by density.
    val windowSize = LocalWindowDescriptor.current.size.let { Size(it.width.value, it.height.value) }
    LaunchedEffect(density, windowContainerSize, windowSize) {
        val containerWidth = windowContainerSize.width
        val densityAwareWindowWidth = if (windowSize == Size.Unspecified) 0 else (windowSize.width * density.density).toInt()
        // Skipping a zero width avoids dividing by zero below; skipping a matching width stops
        // further writes once the sizes agree.
        if (densityAwareWindowWidth == 0 || containerWidth == densityAwareWindowWidth) return@LaunchedEffect
        val widthRatio = containerWidth.toFloat() / densityAwareWindowWidth
        // For example, a window width of 800 at density 2 gives 1600; a container of 800×600 gives
        // ratio 0.5 and a new size of 1600×1200, keeping the aspect ratio.
        val newSize = IntSize((containerWidth / widthRatio).toInt(), (windowContainerSize.height / widthRatio).toInt())
        updateWindowContainerSize(windowInfo, newSize)
    }
}

private fun updateWindowContainerSize(windowInfo: WindowInfo, newSize: IntSize) {
    try {
        // The field is looked up by its delegate name and MutableState type; if no field matches,
        // nothing is changed and nothing is logged.
        val containerSizeField = windowInfo.javaClass.declaredFields.
        firstOrNull { it.type == MutableState::class.java && it.name == "containerSize\$delegate" }
        if (containerSizeField != null) {
            containerSizeField.isAccessible = true
            val containerSizeState = containerSizeField.get(windowInfo) as MutableState<IntSize>
            containerSizeState.value = newSize
        }
    } catch (e: Exception) {
        Logger.warn(e, "Failed to update the window container size")
    }
}
