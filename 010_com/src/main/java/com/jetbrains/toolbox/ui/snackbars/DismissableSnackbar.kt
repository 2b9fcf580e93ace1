/*
 * Renders a Compose snackbar from a SnackbarData inside a themed Surface, with keyboard callbacks
 * that perform the action or dismiss. The public DismissableSnackbar turns the data into a content
 * lambda and an optional action lambda, then passes them to the private overload. The content
 * lambda is a scrollable body capped in height, with a scrollbar beside it. The overload picks the
 * layout from the action: with no action it uses a text-only layout centered within a minimum
 * height, and otherwise it puts the text above a right-aligned button. The body and the action
 * each wrap themselves in UiTheme(true).
 */
package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarDefaults
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.theme.CrystalTheme as UiTheme
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.POPUP_BACKGROUND
import org.jetbrains.crystal.decorations.keyboardActions
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DefaultScrollbarPaddings
import org.jetbrains.crystal.layout.DefaultScrollbarThickness
import org.jetbrains.crystal.layout.VerticalScrollbar
import kotlin.math.max

/**
 * once the body is taller than this it scrolls instead of growing the snackbar.
 */
private val MaxSnackbarBodyHeightIn = 200.dp
private val HorizontalSpacing = 16.dp
private val HorizontalSpacingButtonSide = 8.dp
private val SeparateButtonExtraY = 2.dp
private val SnackbarVerticalPadding = 6.dp
private val LongButtonVerticalOffset = 12.dp
private val SnackbarMinHeightOneLine = 48.dp
private val SnackbarMinHeightTwoLines = 68.dp

@Composable
private fun snackbarBodyContent(content: @Composable () -> Unit) {
  // one scroll state is shared by the Column and the scrollbar adapter, so the bar follows the
  // body's scroll position.
  val scrollState = rememberScrollState()
  val adapter = rememberScrollbarAdapter(scrollState)
  // the measure block reads measurables by index in content order (0 is the Column, 1 is the
  // scrollbar), so reordering the content breaks it; the Column's end padding keeps room for the
  // scrollbar that is drawn over it.
  Layout(
    content = {
      Column(
        Modifier
          .padding(end = DefaultScrollbarThickness)
          .fillMaxWidth()
          .verticalScroll(scrollState)
      ) {
        content()
      }
      VerticalScrollbar(
        true,
        adapter,
        paddings = PaddingValues(
          0.dp,
          DefaultScrollbarPaddings.calculateTopPadding(),
          0.dp,
          DefaultScrollbarPaddings.calculateBottomPadding()
        )
      )
    },
    modifier = Modifier.requiredHeightIn(max = MaxSnackbarBodyHeightIn)
  ) { measurables, constraints ->
    // the scrollbar takes the height of the scrollable body and sits at its right edge
    val contentPlaceable = measurables[0].measure(constraints)
    // fixedHeight leaves the width unbounded, so the scrollbar keeps its own thickness; for a
    // 300px body and a 10px bar it is placed at x 290.
    val scrollbarPlaceable = measurables[1].measure(Constraints.fixedHeight(contentPlaceable.height))
    layout(contentPlaceable.width, contentPlaceable.height) {
      contentPlaceable.placeRelative(0, 0)
      scrollbarPlaceable.placeRelative(contentPlaceable.width - scrollbarPlaceable.width, 0)
    }
  }
}

/**
 * returns a lambda rather than composing, so the Surface composes it later in its own scope.
 */
private fun snackbarContent(snackbarData: SnackbarData): @Composable () -> Unit = {
  UiTheme(true) {
    snackbarBodyContent {
      SnackbarDataContent(snackbarData)
    }
  }
}

private fun snackbarAction(snackbarData: SnackbarData): (@Composable () -> Unit)? {
  // a missing action label yields a null action, which selects the text-only layout.
  val actionLabel = snackbarData.actionLabel ?: return null
  return {
    UiTheme(true) {
      SnackbarActionLabel(actionLabel, snackbarData)
    }
  }
}

@Composable
fun DismissableSnackbar(snackbarData: SnackbarData, modifier: Modifier = Modifier) =

  with(snackbarData) {
    // keyboardActions gets performAction and dismiss from the SnackbarData, which end the pending
    // showSnackbar call with the matching result.
    DismissableSnackbar(
      modifier = modifier.padding(2.unit).keyboardActions({ performAction() }, { dismiss() }),
      action = snackbarAction(snackbarData),
      shape = DialogShape(),
      backgroundColor = POPUP_BACKGROUND.current,
      content = snackbarContent(snackbarData)
    )
  }

@Composable
private fun DismissableSnackbar(
  modifier: Modifier = Modifier,
  action: @Composable() (() -> Unit)? = null,
  shape: Shape = MaterialTheme.shapes.small,
  backgroundColor: Color = SnackbarDefaults.backgroundColor,
  contentColor: Color = MaterialTheme.colors.surface,
  elevation: Dp = 6.dp,
  content: @Composable() () -> Unit
) {
  Surface(
    modifier = modifier,
    shape = shape,
    color = backgroundColor,
    contentColor = contentColor,
    elevation = elevation
  ) {
    // forces full content alpha, so the text stays opaque whatever alpha an outer scope provides.
    CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
      // with an action, the button goes on its own line below the text
      when (action) {
        null -> TextOnlySnackbar(content)
        else -> NewLineButtonSnackbar(content, action)
      }
    }
  }
}

@Composable
private fun TextOnlySnackbar(content: @Composable () -> Unit) {
  Layout(
    content = {
      Box(Modifier.padding(HorizontalSpacing, SnackbarVerticalPadding)) {
        content()
      }
    }
  ) { measurables, constraints ->
    // keeps at least the one-line snackbar height, text centered vertically
    val placeable = measurables[0].measure(constraints)
    // with 48dp at density 2 (96px) and a 40px tall text, the height is 96 and the text is placed
    // at y 28.
    val height = max(SnackbarMinHeightOneLine.roundToPx(), placeable.height)
    layout(placeable.width, height) {
      placeable.placeRelative(0, (height - placeable.height) / 2)
    }
  }
}

@Composable
private fun NewLineButtonSnackbar(
  text: @Composable () -> Unit,
  action: @Composable () -> Unit
) {
  // the Column's 8dp end padding plus the text box's 8dp end padding leaves 16dp of space after
  // the text, matching the 16dp start, while the button sits only 8dp from the edge.
  Column(
    Modifier
      .fillMaxWidth()
      .padding(
        start = HorizontalSpacing,
        end = HorizontalSpacingButtonSide,
        bottom = SeparateButtonExtraY
      )
  ) {
    // 12dp above and below the text separate it from the top edge and from the button row.
    Box(
      Modifier.padding(
        top = LongButtonVerticalOffset,
        end = HorizontalSpacingButtonSide,
        bottom = LongButtonVerticalOffset
      )
    ) {
      text()
    }
    // End alignment pushes the button to the trailing edge, which is mirrored in right-to-left
    // layouts.
    Box(Modifier.align(Alignment.End)) {
      action()
    }
  }
}
