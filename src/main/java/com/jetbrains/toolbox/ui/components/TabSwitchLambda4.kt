/*
 * Composable BoxScope lambda that passes its Dp argument to BottomBlinker, the same as
 * tabSwitchLambda2.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.layout.BottomBlinker as GatewayAwareBottomBlinker

internal val tabSwitchLambda4: @Composable BoxScope.(Dp) -> Unit = { dp ->
  GatewayAwareBottomBlinker(dp)
}
