package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

/**
 * Shows the field's text in the style it asks for, followed by [content] in the same row.
 */
@Composable
private fun GwLabel(field: LabelField, content: @Composable RowScope.() -> Unit) {
    // Collecting both states as Compose state re-renders the label when its text or style changes.
    val text by field.textState.collectAsState()
    val style by field.labelStyleState.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        when (style) {
            // The label is baseline-aligned, so content items that also use alignByBaseline line
            // up with its text, while the others stay centred vertically.
            LabelStyleType.Normal -> Label(
                text.localize(LocalI18n.current), modifier = Modifier.alignByBaseline(),
            )

            LabelStyleType.Secondary -> SecondaryText(
                text.localize(LocalI18n.current),
                modifier = Modifier.alignByBaseline()
            )
        }
        Spacer(Modifier.width(0.5.unit))
        // Content runs in this Row's scope, so callers can use RowScope modifiers such as weight
        // or alignByBaseline.
        content.invoke(this)
    }
}


/**
 * Shows the field as an underlined link, followed by [content] in the same full-width row.
 */
@Composable
private fun GwLink(field: LinkField, content: @Composable RowScope.() -> Unit) {
    val componentsSpacing = 1.unit
    val text by field.textState.collectAsState()
    val linkUrl by field.urlState.collectAsState()
    // The row takes the full width and adds one unit of bottom padding, which spaces consecutive
    // link rows apart.
    Row(modifier = Modifier.fillMaxWidth().padding(
        bottom = componentsSpacing
    ), verticalAlignment = Alignment.CenterVertically) {
        Link(
            text.localize(LocalI18n.current),
            isUnderlined = true,
            linkUrl = linkUrl
        )
        Spacer(Modifier.width(0.5.unit))
        content.invoke(this)
    }
}
