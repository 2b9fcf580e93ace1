/*
 * Composable BoxScope lambda that forwards its Dp argument to BottomBlinker, imported here under
 * the alias GatewayAwareBottomBlinker.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.layout.BottomBlinker as GatewayAwareBottomBlinker

internal val tabSwitchLambda2: @Composable BoxScope.(Dp) -> Unit = { dp ->
  GatewayAwareBottomBlinker(dp)
}
