/*
 * Holds one composable lambda in an object field, so callers reuse the same instance to draw the
 * error icon at two units in size.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.jetbrains.toolbox.ui.GATEWAY_ERROR_COLOR
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.error as Error
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

// Shared composable lambda drawing the error icon of ErrorMessage
object `ComposableSingletons$ErrorMessageKt`
{
  internal var `lambda-1`: @Composable () -> Unit = composableLambdaInstance(-1862049845, false, @Composable {
    // The tint is read from the GATEWAY_ERROR_COLOR composition local when this runs, so it
    // follows whatever value the surrounding composition provides.
    Icon(Gateway.Error, size = 2.unit, tint = GATEWAY_ERROR_COLOR.current)
  }) as @Composable () -> Unit
}
