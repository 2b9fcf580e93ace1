/*
 * Lets wizard steps move forward or back and scale their layout to the application window, taking
 * 440x700 as the reference size.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.LocalApplicationWindow

interface WizardScope {

    fun goForward()

    fun goBack()

    // Falls back to the standard 440x700 wizard window when the size is not known yet
    val windowsSize: Size
        @Composable
        get() = LocalApplicationWindow.current.size.let {
            if (it == Size.Unspecified) Size(440f, 700f) else it
        }

    /**
     * For example, a 350-high window gives 0.5, so withVerticalRatio(100) returns 50.
     */
    val verticalRatio: Float
        @Composable
        get() = windowsSize.height / 700

    @Composable
    fun withVerticalRatio(height: Int): Float = (height * verticalRatio)

    /**
     * Exact float comparison: any aspect ratio other than 440:700, such as 440x800, counts as
     * distorted.
     */
    val isWindowDistorted: Boolean
        @Composable
        get() = (windowsSize.width / windowsSize.height) != (440f / 700f)

    /**
     * Distorted windows get the default header style with font size set to 20sp and line height to
     * 25sp.
     */
    val wizardHeaderTextStyle: TextStyle
        @Composable
        get() = if (isWindowDistorted) DefaultWizardHeaderTextStyle.copy(
            fontSize = 20.sp,
            lineHeight = 25.sp
        ) else DefaultWizardHeaderTextStyle
}
