package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import org.jetbrains.crystal.Image

/**
 * An environment's [icon] (radius [mainIconRadius]) centred in the box, with a dot of radius
 * [statusIconRadius] in the colour of its connection [status] at the bottom-right corner (written from
 * its callers).
 */
@Composable
fun EnvironmentIcon(icon: Image, status: ConnectionStatus, modifier: Modifier = Modifier, mainIconRadius: Dp, statusIconRadius: Dp) {
  Box(modifier) {
    Image(icon, modifier = Modifier.size(mainIconRadius * 2).align(Alignment.Center))
    Box(Modifier.size(statusIconRadius * 2).align(Alignment.BottomEnd).background(status.color.current, CircleShape))
  }
}
