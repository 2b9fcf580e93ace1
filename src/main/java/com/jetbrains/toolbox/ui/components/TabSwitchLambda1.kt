/*
 * Composable BoxScope lambda that forwards its Dp argument to TopBlinker, imported here under the
 * alias GatewayAwareTopBlinker.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.layout.TopBlinker as GatewayAwareTopBlinker

internal val tabSwitchLambda1: @Composable BoxScope.(Dp) -> Unit = { dp ->
  GatewayAwareTopBlinker(dp)
}
