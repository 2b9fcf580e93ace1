package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.launch
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR

/**
 * Compose component that has a header and a body. The header is always displayed on top and the content
 * toggles. The content is generally displayed once the header is selected.
 *
 * @param title the title of the header content.
 * @param accessibleContent the accessibility text that describes the state and/or what the button does.
 * @param onHeaderClick click handler that is executed when a user clicks on the header.
 * @param modifier the modifier that is applied to the root layout of the Column.
 * @param headerPaddingValues optional paddingValues that set the padding for the header section.
 * @param titleContentColor the color of the title content.
 * @param titleContentStyle the style of the title content.
 * @param enabled enables or disables the [onHeaderClick] handler from being triggered.
 * @param expanded the current expansion state of the collapsible section.
 * @param accordionSwitchModifier the modifier applied to the animation container that surrounds
 * the collapsed and expanded sections.
 * @param customContent the optional custom content to be attached to the right side of the header.
 * @param collapsedContent the optional content to be displayed below the header when collapsed.
 * @param expandedContent the scope for the expanded content.
 */
@Composable
public fun CollapsibleColumn(
  title: String,
  accessibleContent: String = title,
  onHeaderClick: () -> Unit,
  modifier: Modifier = Modifier,
  headerPaddingValues: PaddingValues = DefaultColumnHeaderPadding,
  titleContentColor: Color = SECONDARY_TEXT_COLOR.current,
  titleContentStyle: TextStyle = MaterialTheme.typography.subtitle2,
  enabled: Boolean = true,
  expanded: Boolean = true,
  accordionSwitchModifier: Modifier = Modifier,
  customContent: (@Composable () -> Unit)? = null,
  collapsedContent: (@Composable ColumnScope.() -> Unit)? = null,
  expandedContent: @Composable CollapsibleColumnScope.() -> Unit
) {
  // Wraps the plain title in Text and delegates. accessibleContent defaults to title, so the
  // header is described by its title unless the caller passes other text.
  CollapsibleColumn(
    titleContent = { Text(title) },
    accessibleContent = accessibleContent,
    onHeaderClick = onHeaderClick,
    modifier = modifier,
    headerPaddingValues = headerPaddingValues,
    titleContentColor = titleContentColor,
    titleContentStyle = titleContentStyle,
    enabled = enabled,
    expanded = expanded,
    accordionSwitchModifier = accordionSwitchModifier,
    customContent = customContent,
    collapsedContent = collapsedContent,
    expandedContent = expandedContent
  )
}

/**
 * Compose component that has a header and a body. The header is always displayed on top and the content
 * toggles. The content is generally displayed once the header is selected.
 *
 * @param titleContent the content for the title.
 * @param accessibleContent the accessibility text that describes the state and/or what the button does.
 * @param onHeaderClick click handler that is executed when a user clicks on the header.
 * @param modifier the modifier that is applied to the root layout of the Column.
 * @param headerPaddingValues optional paddingValues that set the padding for the header section.
 * @param titleContentColor the color of the title content.
 * @param titleContentStyle the style of the title content.
 * @param enabled enables or disables the [onHeaderClick] handler from being triggered.
 * @param expanded the current expansion state of the collapsible section.
 * @param accordionSwitchModifier the modifier applied to the animation container that surrounds
 * the collapsed and expanded sections.
 * @param customContent the optional custom content to be attached to the right side of the header.
 * @param onAnimationStart the animation start handler.
 * @param onAnimationEnd the animation end handler.
 * @param collapsedContent the optional content to be displayed below the header when collapsed.
 * @param expandedContent the scope for the expanded content.
 */
@Composable
public fun CollapsibleColumn(
  titleContent: @Composable () -> Unit,
  accessibleContent: String,
  onHeaderClick: () -> Unit,
  modifier: Modifier = Modifier,
  headerPaddingValues: PaddingValues = DefaultColumnHeaderPadding,
  titleContentColor: Color = SECONDARY_TEXT_COLOR.current,
  titleContentStyle: TextStyle = MaterialTheme.typography.subtitle2,
  enabled: Boolean = true,
  expanded: Boolean = true,
  accordionSwitchModifier: Modifier = Modifier,
  customContent: (@Composable () -> Unit)? = null,
  onAnimationStart: ((Boolean) -> Unit)? = null,
  onAnimationEnd: ((Boolean) -> Unit)? = null,
  collapsedContent: (@Composable ColumnScope.() -> Unit)? = null,
  expandedContent: @Composable CollapsibleColumnScope.() -> Unit
) {
  // the scrollable area this particular composable is in.
  val parentScrollableRect by rememberUpdatedState(LocalVerticalScrollableRect.current)
  // Written from layout, not read during composition, so it is a plain variable and updating it
  // causes no recomposition. It stays null until the first layout pass.
  var layoutCoordinates: LayoutCoordinates? = remember { null }
  val bringIntoViewRequester = remember { BringIntoViewRequester() }
  // bringContentIntoView is not a suspend function, so it launches into this composition-bound
  // scope. That scope is cancelled when the column leaves the composition.
  val coroutineScope = rememberCoroutineScope()
  // Remembered once so expandedContent always receives the same scope instance across
  // recompositions.
  val scope = remember {
    object : CollapsibleColumnScope {
      override fun bringContentIntoView() {
        coroutineScope.launch {
          // Before the first layout there are no bounds to compare, so the request is dropped
          // rather than scrolling blindly.
          val coordinates = layoutCoordinates ?: return@launch
          // Read when the coroutine runs. rememberUpdatedState keeps this current even though the
          // scope object is created only once.
          val scrollableRect: Rect? = parentScrollableRect
          // only scroll when the column reaches past the visible scrollable area
          if (scrollableRect == null || coordinates.boundsInRoot().bottom > scrollableRect.bottom) {
            // With no enclosing scrollable rect there is nothing to compare against, so the
            // request is always made.
            bringIntoViewRequester.bringIntoView()
          }
        }
      }
    }
  }

  // The requester and position tracking sit on the outer column, so both cover the header as well
  // as the body.
  Column(
    modifier = modifier
      .bringIntoViewRequester(bringIntoViewRequester)
      .onGloballyPositioned { coordinates ->
        layoutCoordinates = coordinates
      }
  ) {
    ColumnHeader(
      accessibleContent = accessibleContent,
      titleColor = titleContentColor,
      titleStyle = titleContentStyle,
      clickable = enabled,
      expanded = expanded,
      paddingValues = headerPaddingValues,
      customContent = customContent,
      onClick = onHeaderClick,
      titleContent = titleContent
    )
    Column {
      AccordionSwitch(
        modifier = accordionSwitchModifier,
        expanded = expanded,
        onAnimationStart = onAnimationStart,
        onAnimationEnd = { isContentVisible ->
          if (isContentVisible) {
            // Scrolls only after an expand animation finishes, when the bounds include the full
            // expanded height. Collapsing never scrolls. The caller's handler still runs
            // afterwards in both directions.
            scope.bringContentIntoView()
          }
          onAnimationEnd?.invoke(isContentVisible)
        },
        collapsedContent = if (collapsedContent == null) null else {
          {
            // Passes null through when there is no collapsed content. Otherwise the content is
            // wrapped to give it its ColumnScope receiver.
            Column {
              collapsedContent()
            }
          }
        },
        expandedContent = {
          Column {
            // Receives the scope so the body can request scrolling itself, with the same
            // bottom-edge check.
            expandedContent(scope)
          }
        }
      )
    }
  }
}
