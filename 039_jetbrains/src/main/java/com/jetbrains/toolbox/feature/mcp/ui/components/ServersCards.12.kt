/*
 * Builds the header rows of full-size cards: one variant shows a template's icon, title, version
 * and developer subtitle, HTML description and caller-supplied content; the other shows a server's
 * icon, title, optional description and an on/off toggle. Both are RowScope extensions, so they
 * must be called inside a Row, where Modifier.weight(1f) gives the text column the width left over
 * by the icon and toggle. The toggle state is not held here: the server variant reads isEnabled
 * and reports changes through onToggle.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.image.internal.Image
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
internal fun RowScope.TemplateFullCardHeaderDetails(
    title: String,
    description: String,
    version: String?,
    developer: String?,
) {
    // The weight(1f) modifier is only available because of the RowScope receiver, and it lets the
    // details fill the remaining width of the enclosing row.
    VerticalZebra(1.5.unit, modifier = Modifier.weight(1f).fillMaxWidth(), background = CrystalPalette.General.background1.current) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.h2
            )

            // Nulls are dropped before joining, so a version and a developer give "version,
            // separator, developer", and only one of them gives that value alone. With neither,
            // the empty list becomes null through takeIf, so no subtitle Text is emitted.
            val subtitle = listOfNotNull(version, developer)
                .takeIf { it.isNotEmpty() }
                ?.joinToString(separator = " â€¢ ")

            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = CrystalPalette.General.secondaryText.current,
                    style = MaterialTheme.typography.subtitle1
                )
            }
        }
        HtmlWithActions(
            htmlContent = description,
            maxLines = 2
        )
    }
}

@Composable
private fun RowScope.TemplateFullCardHeaderContent(
    icon: Image,
    title: String,
    description: String,
    version: String?,
    developer: String?,
    alignedContent: @Composable () -> Unit,
) {
    Image(
        image = icon,
        modifier = Modifier.size(32.dp),
        contentDescription = null
    )

    Column {
        HorizontalZebra(1.5.unit, modifier = Modifier.padding(bottom = 4.unit)) {
            TemplateFullCardHeaderDetails(title, description, version, developer)
        }
        // The alignedContent is placed in its own Row under the details, so it starts at the same
        // left edge as the title.
        Row {
            alignedContent()
        }
    }
}

@Composable
private fun RowScope.ServerFullCardHeaderContent(
    icon: Image,
    isEnabled: Boolean,
    i18n: I18n,
    onToggle: (Boolean) -> Unit,
    title: String,
    description: String?,
) {
    Image(
        image = icon,
        modifier = Modifier.size(32.dp, 32.dp),
        contentDescription = null
    )

    // Giving the text column all the leftover width pushes the Toggle to the end of the row.
    VerticalZebra(1.5.unit, modifier = Modifier.weight(1f)) {
        Text(
            text = title,
            style = MaterialTheme.typography.h2,
        )

        if (description != null) {
            Text(
                text = description,
                color = CrystalPalette.General.secondaryText.current,
                style = MaterialTheme.typography.subtitle1,
            )
        }
    }

    // The label and checked state come only from isEnabled, so the switch changes only after the
    // caller updates isEnabled in response to onToggle.
    Toggle(
        text = if (isEnabled) i18n.tr("On") else i18n.tr("Off"),
        checked = isEnabled,
        onCheckedChange = { onToggle(it) }
    )
}
