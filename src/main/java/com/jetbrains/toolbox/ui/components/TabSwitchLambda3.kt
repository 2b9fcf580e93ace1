/*
 * Composable BoxScope lambda that passes its Dp argument to TopBlinker, the same as
 * tabSwitchLambda1.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.layout.TopBlinker as GatewayAwareTopBlinker

internal val tabSwitchLambda3: @Composable BoxScope.(Dp) -> Unit = { dp ->
  GatewayAwareTopBlinker(dp)
}
