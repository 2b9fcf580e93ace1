package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit

@Composable
private fun NoEnvironments(state: ProviderViewState) {
    val i18n = LocalI18n.current
    // Localized with the composition's current i18n, so the text follows the active locale.
    val noEnvironmentsText = state.noEnvironmentsContent.description.localize(i18n)

    NoContent(
        text = noEnvironmentsText,
        contentModifier = Modifier.padding(horizontal = 13.unit),
        icon = state.noEnvironmentsContent.icon?.let {
            {
                // This slot exists only when the content has an icon; otherwise NoContent receives
                // null. The icon's width and height are applied as dp.
                Image(
                    it.icon,
                    modifier = Modifier.size(it.size.width.dp, it.size.height.dp)
                )
            }
        }
    )
}
