/*
 * Composables that build one tool entry in a list. Tool wraps LargeItem, merges its children's
 * semantics into a single node described by an accessible string, and, only for draggable items,
 * fills the post-action slot with a drag handle inside a tooltip. ToolTitleContextHelp shows an
 * info icon whose popup renders tagged text, with links opened through the platform URI handler.
 * ToolTitleFlowRow places a title and badges in a row that wraps when space runs out.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.information as Information
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.ContextHelpImageSize as contextHelpImageSize
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun ToolTitleContextHelp(text: String, iconDescription: String) {
  val uriHandler = LocalUriHandler.current

  ContextHelp(
    iconDescription = iconDescription,
    icon = Gateway.Information,
    modifier = Modifier.requiredSize(2.unit),
    iconSize = contextHelpImageSize
  ) {
    // Keying remember on uriHandler keeps the same openUri reference across recompositions, so
    // TaggedText gets a stable link handler until the CompositionLocal changes.
    TaggedText(
      text = text,
      linkHandler = remember(uriHandler) { uriHandler::openUri },
    )
  }
}

@Composable
private fun ToolTitleFlowRow(
  title: @Composable (Modifier) -> Unit,
  badges: @Composable (Modifier) -> Unit,
) {
  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(1.unit)
  ) {
    // Title and badges both align by baseline so their text lines up, and the 19.dp minimum keeps
    // the title at least that tall even when its content is smaller.
    title(Modifier.alignByBaseline().heightIn(min = 19.dp))
    badges(Modifier.alignByBaseline())
  }
}

/**
 * Creates a tool item.
 *
 * @param title Title content of the item.
 *
 * @param accessibleContent Accessible description of the tool - never visually appears in the UI.
 */
@Composable
private fun Tool(
  title: @Composable () -> Unit,
  accessibleContent: String,
  modifier: Modifier = Modifier,
  preActionModifier: Modifier = Modifier, // Only used by the drag content in posAction
  contentPadding: PaddingValues = DefaultItemContentPadding,
  icon: (@Composable (size: Dp) -> Unit)? = null,
  isDraggable: Boolean = false,
  onClick: (() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
) {
  // Keyed on accessibleContent, this lambda is rebuilt only when the description text changes, not
  // on every recomposition.
  val semanticsProperties = remember(accessibleContent) {
    { semanticsProps: SemanticsPropertyReceiver -> toolSemanticsLambda(accessibleContent, semanticsProps) }
  }
  // mergeDescendants = true folds the children's semantics into this node, so accessibility
  // services treat the whole item as one element.
  val itemModifier = modifier.semantics(mergeDescendants = true, properties = semanticsProperties)

  LargeItem(
    modifier = itemModifier,
    onClick = onClick,
    contentPadding = contentPadding,
    icon = icon,
    posAction = if (isDraggable) {
      {
        // preActionModifier reaches only this drag content; when isDraggable is false, posAction
        // is null and LargeItem gets no post-action content.
        TooltipArea(
          tooltip = { Text(text = "A wild scroll wheel appears", colors = tooltipColors) },
        ) {
          ToolDragContent(preActionModifier)
        }
      }
    } else null,
    action = action,
    description = description,
    title = { title() }
  )
}
