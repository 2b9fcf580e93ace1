/*
 * Two private composables for a tool's title area: a context-help icon whose popup shows tagged
 * text with clickable URIs, and a wrapping row that places a title slot and a badges slot side by
 * side. Each slot lambda receives a prepared Modifier and must apply it to its content for the
 * alignment to take effect.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.StandardBadges
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.ContextHelpImageSize as contextHelpImageSize
import org.jetbrains.crystal.geometry.unit

@Composable
private fun ToolTitleContextHelp(
  text: String,
  iconDescription: String,
) {
  val uriHandler = LocalUriHandler.current
  ContextHelp(
    iconDescription = iconDescription,
    icon = GenericImageKeys.Information,
    modifier = Modifier.requiredSize(2.unit),
    imageSize = contextHelpImageSize,
  ) {
    // Keyed on uriHandler, so TaggedText gets the same function reference on every recomposition
    // until the handler itself changes.
    val openUri = remember(uriHandler) { uriHandler::openUri }
    TaggedText(
      text = text,
      onUriTagClick = openUri
    )
  }
}

@Composable
private fun ToolTitleFlowRow(
  title: @Composable Modifier.() -> Unit,
  badges: @Composable Modifier.() -> Unit,
  modifier: Modifier = Modifier,
) {
  // When the title and badges don't fit on one line, the badges wrap below, with 1.unit of
  // horizontal spacing between items.
  FlowRow(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(1.unit)
  ) {
    // Aligning both slots by baseline keeps the title text and badge text on one line; the title
    // is at least 19 dp tall.
    title(Modifier.alignByBaseline().heightIn(min = 19.dp))
    badges(Modifier.alignByBaseline())
  }
}

