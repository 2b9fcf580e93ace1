/*
 * Builds the private pieces of MCP server cards: a full-card header, a compact card row and a
 * connections section with a header and a body. The full header lays out an icon, a title, an
 * optional description and an On/Off toggle, and passes toggle changes back through a callback.
 * The short row stacks a title, a description and caller-supplied actions beside an image. The
 * connections header and body share the same link collection, and the body skips links that have
 * no client connection.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun RowScope.ServerFullCardHeaderContent(
  icon: Image,
  title: String,
  description: String?,
  isEnabled: Boolean,
  onToggle: (Boolean) -> Unit,
) {
  Image(icon, null, Modifier.size(32.dp, 32.dp))

  VerticalZebra(
    gap = 1.5.unit,
  ) {
    Text(
      text = title,
      style = MaterialTheme.typography.h2,
    )
    // A null description leaves only the title in the column.
    description?.let {
      Text(
        text = it,
        style = MaterialTheme.typography.subtitle1,
        color = CrystalPalette.General.secondaryText.current
      )
    }
  }

  // The weighted spacer takes the leftover row width, pushing the label and toggle to the far end.
  Spacer(Modifier.weight(1f))

  HorizontalZebra(gap = 1.unit) {
    Text(if (isEnabled) LocalI18n.current.tr("On") else LocalI18n.current.tr("Off"))
    // The new value goes only to onToggle; isEnabled is read as given and not stored here.
    Toggle(isToggledOn = isEnabled, onChange = { onToggle.invoke(it) })
  }
}

@Composable
private fun RowScope.ShortCardRow(
  image: Image,
  title: String,
  description: String,
  actionsSection: @Composable () -> Unit,
) {
  Image(
    image = image,
    modifier = Modifier.size(IMAGE_SIZE)
  )
  VerticalZebra(gap = 1.unit) {
    Text(
      text = title,
      style = MaterialTheme.typography.h3,
    )
    Text(
      text = description,
      style = MaterialTheme.typography.body1,
      color = CrystalPalette.General.secondaryText.current
    )
    // The actions go in the same column, below the description.
    actionsSection()
  }
}

// The compact states panel is only shown while the section is collapsed.
@Composable
private fun RowScope.ConnectionsSectionHeader(
  headerText: String,
  links: Collection<McpHostServerLink>,
  expanded: MutableState<Boolean>,
) {
  HorizontalZebra(gap = 2.unit) {
    Text(headerText)
    // Reading expanded.value during composition makes this header recompose whenever the section
    // is expanded or collapsed.
    if (!expanded.value) {
      StatesPanel(links)
    }
  }
}

@Composable
private fun CollapsibleColumnScope.ConnectionsSectionBody(links: Collection<McpHostServerLink>) {
  VerticalZebra(gap = 1.unit) {
    links.forEach { link ->
      val clientConnection = link.clientConnection ?: return@forEach
      HorizontalZebra(gap = 1.unit) {
        ConnectionsSectionLinkRow(link, clientConnection)
      }
    }
  }
}
