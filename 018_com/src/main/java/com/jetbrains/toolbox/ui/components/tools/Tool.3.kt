/*
 * Two Compose elements for a tools list: a centred notice that a tool update failed, wrapped in a
 * tooltip that carries the localized explanation, and a placeholder row shaped like a tool row.
 * Each applies the caller's optional modifier to its outermost container, so callers control size
 * and position from outside.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ToolUpdateFailedNotice(tooltip: LocalizableString, modifier: Modifier = Modifier) {
    // The i18n instance comes from the composition local and resolves both the tooltip text and
    // the notice label.
    val i18n = LocalI18n.current
    // The red status colour is set in the tooltip's style, not on the inner Text, which keeps the
    // default text colour.
    TooltipArea(tooltip.localize(i18n), modifier, style = MaterialTheme.typography.body1.copy(color = CrystalPalette.Statuses.red.current)) {
        Text(
            text = i18n.localize("tools.updateFailedNotice"),
            fontSize = Constants.SIZE_12SP,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun ToolRowPlaceholder(toolsListPaddingStart: Dp, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then the fixed height, the start padding that lines up
    // with the list indent, and full width.
    Row(
        modifier = modifier
            .height(Constants.SIZE_20DP)
            .padding(start = toolsListPaddingStart)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description marks the icon as decorative for accessibility services.
        Image(
            modifier = Modifier
                .padding(horizontal = Constants.SIZE_6DP),
            painter = painterResource("tools/toolPlaceholder.svg"),
            contentDescription = null
        )
        // A weighted spacer takes the row's remaining width after the icon.
        Spacer(modifier = Modifier.weight(1f))
    }
}
