package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImage
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.ItemDescription
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.ContextHelpImageSize

/**
 * A reusable component for tools, which is defined by a title, icon, and description,
 * and includes an action button
 */
@Composable
private fun Tool(
  title: @Composable () -> Unit,
  accessibleContent: String,
  modifier: Modifier = Modifier,
  preActionModifier: Modifier = Modifier,
  contentPadding: PaddingValues = DefaultItemContentPadding,
  animateContentSize: Boolean = false,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  indication: Indication? = LocalIndication.current,
  icon: @Composable ((Dp) -> Unit)? = null,
  isDraggable: Boolean = false,
  onClick: (() -> Unit)? = null,
  description: @Composable (ColumnScope.() -> Unit)? = null,
  action: @Composable (RowScope.() -> Unit)? = null,
) {
  // Merging descendants makes the whole item one accessibility node. Its description replaces the
  // children's text, and heading() lets screen readers jump between tools.
  val accessibilityModifier =
    modifier.semantics(mergeDescendants = true) {
      contentDescription = accessibleContent
      heading()
    }

  // The drag handle is only built for draggable tools
  val dragIndicatorIcon: (@Composable BoxScope.(Dp) -> Unit)? =
    if (isDraggable) {
      // The Dp size argument is ignored. The BoxScope receiver is needed for align(). The icon is
      // turned 90 degrees, and preActionModifier is applied after the rotation.
      @Composable {
        GenericImage(
          GenericImageKeys.themedDragIcon,
          Modifier.align(Alignment.Center)
            .rotate(90f)
            .then(preActionModifier),
          "shadow",
        )
      }
    } else {
      null
    }

  // The title sits in a full-width Row nudged down by 1 unit.
  LargeItem(
    title = { Row(modifier = Modifier.fillMaxWidth().padding(top = 1.unit), content = { title() }) },
    modifier = accessibilityModifier,
    onClick = onClick,
    contentPadding = contentPadding,
    animateContentSize = animateContentSize,
    interactionSource = interactionSource,
    indication = indication,
    icon = icon,
    preAction = dragIndicatorIcon,
    action = action,
    description = description,
  )
}

@Composable
private fun ToolTitleContextHelp(text: String, iconDescription: String) {
  // Read during composition, because CompositionLocals are not reachable from the click callback.
  val uriHandler = LocalUriHandler.current

  // requiredSize keeps the icon at 2 units even under tighter parent constraints.
  ContextHelp(
    contentDescription = iconDescription,
    imageKey = GenericImageKeys.information,
    modifier = Modifier.requiredSize(2.unit),
    imageSize = ContextHelpImageSize,
  ) {
    ItemDescription(text, onLinkClick = { uriHandler.openUri(it) })
  }
}

@Composable
private fun ToolTitleFlowRow(
  title: @Composable (Modifier) -> Unit,
  badges: @Composable (Modifier) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Items sit 1 unit apart and wrap to a new line when space runs out.
  FlowRow(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(1.unit),
  ) {
    // The modifiers are only passed in. Each slot must apply its Modifier, or it loses vertical
    // centring within its flow line.
    title(Modifier.align(Alignment.CenterVertically))
    badges(Modifier.align(Alignment.CenterVertically))
  }
}
