/*
 * Composables for an MCP host screen: a clickable summary card with an icon, a title, an actions
 * slot and a one-line description; a collapsible list of server links; and a pane showing
 * connected and connecting client counts as colored badges. McpClientPane collects both counts
 * from the presentation and turns each into translated, pluralized text through clientsText before
 * a badge renders it. The open or closed state of the connections list is remembered locally, so
 * it starts collapsed again whenever that section re-enters composition.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.feature.mcp.host.McpHostPresentation
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The whole card gets the hand cursor and is clickable even when no onClick is given, because the
 * default is an empty lambda.
 */
@Composable
private fun ShortCard(
  title: String,
  description: String,
  image: Image,
  onClick: () -> Unit = {},
  actionsSection: @Composable () -> Unit,
) {
  Box(
    Modifier
      .fillMaxWidth()
      .cursor(PointerIcon.Hand)
      .clickable(onClick = onClick)
  ) {
    HorizontalZebra(
      cellSize = 1.5.unit,
      modifier = Modifier.padding(1.unit),
    ) {
      // Holds the text to 80% of the available width.
      Column(
        modifier = Modifier
          .fillMaxWidth(0.8f)
          .padding(vertical = 0.5.unit)
      ) {

        Row(
          modifier = Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(0.5.unit),
        ) {
          Icon(
            modifier = Modifier.iconSize(2.unit),
            image = image,
            contentDescription = LocalI18n.current.tr("Open Folder Icon")
          )
          // Weight with fill lets the one-line title take the space left in the row, so the icon
          // stays on the left and the actions stay on the right.
          Text(
            fontSizeSp = Dimens.baseBigTextSize,
            fontWeightVar = AppFontWeight.Bold,
            color = CrystalPalette.Texts.normal.current,
            modifier = Modifier.weight(1f, true),
            text = title,
            maxLines = 1,
          )

          SpaceLayback(1f)

          actionsSection()
        }

        homeCardSpacer()

        // A long description is cut to one line and ends with an ellipsis instead of growing the
        // card.
        Text(
          text = description,
          color = CrystalPalette.Texts.accent.current,
          fontSizeSp = Dimens.smallerTextSize,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }

    }
  }
}

@Composable
private fun ConnectionsSection(
  links: Collection<McpHostServerLink>
) {
  val headerText = LocalI18n.current.tr("Active Connections")
  // Starts false, so the link list is hidden until the header is clicked; each click flips it.
  var expanded by remember { mutableStateOf(false) }

  // The header text is used three times: as the visible label, as the icon's content description
  // and as the section's second argument.
  CollapsibleSection(
    {
      Text(
        text = headerText,
        fontSizeSp = Dimens.smallIconFontSize,
        fontWeightVar = AppFontWeight.Semibold,
        color = CrystalPalette.Texts.accent.current,
      )
      Spacer(0.5.unit)

      CrystalIcon(
        image = PlatformImageResource("intellij/toolbar/sharedIde.svg"),
        contentDescription = headerText,
        modifier = Modifier.iconSize(Dimens.smallIconSize),
        tint = CrystalPalette.Texts.accent.current,
      )
    },
    headerText,
    isExpanded = expanded,
    onClick = { expanded = !expanded },
  ) {
    // The test tag lets UI tests find the list container.
    Column(
      modifier = Modifier
        .testTag("mcp_links_container")
        .fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(1.unit),
    ) {
      // One LinkCard per link, in the collection's iteration order; an empty collection leaves the
      // column empty.
      links.forEach { link ->
        LinkCard(link)
      }
    }
  }
}

@Composable
fun McpClientPane(
  presentation: McpHostPresentation,
) {

  HorizontalZebra(
    cellSize = 0.5.unit,
  ) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(1.5.unit),
      modifier = Modifier.fillMaxWidth()
    ) {
      // collectAsState subscribes to the counts, so the badge text recomposes whenever either
      // value changes.
      ConnectedBadge(
        clientsText(presentation.connectedClients.collectAsState().value)
      )

      ConnectingBadge(
        clientsText(presentation.connectingClients.collectAsState().value)
      )
    }
  }
}

@Composable
private fun clientsText(count: Int) = LocalI18n.current.trn(
  "{{count}} client",
  "{{count}} clients",
  count, "count" to count.toString()
)

/**
 * Shares its icon and the trailing false flag with ConnectingBadge; only the green status colors
 * differ.
 */
@Composable
private fun ConnectedBadge(text: String) {
  ConnectionStatus(
    foregroundColor = CrystalPalette.Statuses.greenText.current,
    backgroundColor = CrystalPalette.Statuses.greenBackground.current,
    text = text,
    { CrystalIcon(image = PlatformImageResource("webStorm/sharedServer.svg"), contentDescription = null) },
    false,
  )
}

/**
 * Identical to ConnectedBadge except that it uses the yellow status colors.
 */
@Composable
private fun ConnectingBadge(text: String) {
  ConnectionStatus(
    foregroundColor = CrystalPalette.Statuses.yellowText.current,
    backgroundColor = CrystalPalette.Statuses.yellowBackground.current,
    text = text,
    { CrystalIcon(image = PlatformImageResource("webStorm/sharedServer.svg"), contentDescription = null) },
    false,
  )
}
