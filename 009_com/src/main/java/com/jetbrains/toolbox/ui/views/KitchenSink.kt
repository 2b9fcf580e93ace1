/*
 * Renders a view titled "Kitchen Sink" through View, with an empty body. Component lays its
 * content out in a row that fills the available width, starting at the left and top.
 * ComponentsList opens a VerticalZebra built from unit(2) with no children.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.i18n.notr
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun KitchenSink() {
    View(
        ViewTitle(notr("Kitchen Sink")),
    ) {
    }

}

/**
 * Kitchen Sink Component example
 */
@Composable
private fun Component(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) = Row(
    modifier = modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
) {
    // The content lambda runs with RowScope as receiver, so children can use row modifiers such as
    // weight.
    content()
}

@Composable
private fun ComponentsList() = VerticalZebra(unit(2)) {
}
