package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.ui.LocalSettingsManager

import org.jetbrains.crystal.layout.BottomBlinker
import org.jetbrains.crystal.layout.TopBlinker

/**
 * Settings-aware TopBlinker that is not drawn when the internal gateway setting is on.
 */
@Composable
fun BoxScope.GatewayAwareTopBlinker(height: Dp) {
    val settingsManager = LocalSettingsManager.current
    // collectAsState recomposes on every settings change, so the blinker appears or disappears as
    // soon as the gateway setting is toggled.
    val settings by settingsManager.settings.collectAsState()
    if (!settings.internal.gateway) {
        TopBlinker(height = height)
    }
}

/**
 * Settings-aware BottomBlinker that is not drawn when the internal gateway setting is on.
 */
@Composable
fun BoxScope.GatewayAwareBottomBlinker(height: Dp) {
    val settingsManager = LocalSettingsManager.current
    val settings by settingsManager.settings.collectAsState()
    if (!settings.internal.gateway) {
        BottomBlinker(height = height)
    }
}
