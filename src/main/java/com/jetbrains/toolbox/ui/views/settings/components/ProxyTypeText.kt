/*
 * Shows a proxy type's label from the map, falling back to the enum constant's name when it is
 * missing.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.settings.ProxyType

@Composable
internal fun ProxyTypeText(proxyTypeDescriptions: Map<ProxyType, String>, type: ProxyType) {
  Text(proxyTypeDescriptions.getOrDefault(type, type.name))
}
