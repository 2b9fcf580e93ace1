package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun EnterpriseAuthenticationWarningTooltip(tooltipText: String) {
    // Only the warning icon is drawn here; the text shows on hover. Padding after size sits inside
    // the small icon box, so it shrinks the glyph.
    TooltipArea(tooltipText) {
        Text(TextOrIcon(icon = Theme.aviconsOrDefault.device.warningOrDefault), style = BridgeTextStyle.current.copy(color = CrystalPalette.Bridge.Icon.warningAttentionFill), modifier = Modifier.size(Metric.Element.iconSmall).padding(start = Metric.Padding.spacingX4))
    }

}
