package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import org.jetbrains.crystal.LocalWindowDescriptor

/**
 * Scope for properly handling actions in the [Wizard] component.
 */
interface WizardScope {
    /**
     * Returns to the previous step of the wizard
     */
    fun goBack()

    /**
     * Skips to the next step of the wizard
     */
    fun goForward()

    /**
     * How much applicationWindow size is changed from its original
     */
    val verticalRatio: Float
        /**
         * For example, a window height of 1400 gives 2.0, and the 700 fallback gives 1.0.
         */
        @Composable
        get() = windowsSize.run { (this.height / 700) }

    /**
     * Scale the provided [height] to fit screen.
     * [height] should be provided in pixels related to the design spec.
     */
    @Composable
    fun withVerticalRatio(height: Int): Float = verticalRatio * height

    /**
     * Actual size of the ApplicationWindow without applying any density ratios.
     * Uses design specs as fallback
     */
    val windowsSize: Size
        /**
         * An unspecified size falls back to the 440x700 design size, so verticalRatio stays 1.
         */
        @Composable
        get() =
            LocalWindowDescriptor.current.size.let { Size(it.width.value, it.height.value) }.takeIf { it != Size.Unspecified } ?: Size(440f, 700f)
}
