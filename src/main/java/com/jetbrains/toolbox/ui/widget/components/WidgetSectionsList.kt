/*
 * Lays out caller-supplied sections, plus an optional footer, in a clipped scrollable column.
 * After every layout it reports the viewport's root-relative top and its height to a shared
 * WidgetSectionsListState. A remembered effect built from that state reports the active section
 * through onActiveSectionChanged. rememberWidgetSectionsListState keeps one state per ScrollState.
 * When there is no footer, a trailing spacer sized by the state takes its place.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.widget.model.SectionId

import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.VSpacer

/**
 * The default state is built from the scrollState parameter, so passing only a custom scrollState
 * still gives a matching state.
 */
@Composable
public fun WidgetSectionsList(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    state: WidgetSectionsListState = rememberWidgetSectionsListState(scrollState),
    onActiveSectionChanged: (SectionId) -> Unit,
    footer: (@Composable (viewportHeight: Dp) -> Unit)? = null,
    content: @Composable ColumnScope.(state: WidgetSectionsListState) -> Unit
): Unit = ScrollableColumn(
    modifier = modifier
        .clip(WidgetSectionsListShape)
        .onGloballyPositioned { coordinates ->
            state.updateViewportTopInRootPx(coordinates.positionInRoot().y)
            state.updateViewportHeightPx(coordinates.size.height)
        },
    PaddingValues(),
    scrollState = scrollState
) {
    SpacedColumn(gap = WidgetSectionsListGap) {
        content(state)
        // The footer gets the viewport height, so it can size itself against the visible area.
        footer?.invoke(state.viewportHeight)
    }

    // Without a footer, pad the end so the last section can still scroll to the top.
    if (footer == null) {
        TrailingSpacer(state)
    }

    // Keyed on state and callback, so the effect is rebuilt only when one of them changes, not on
    // every recomposition.
    val scrollEffect = remember(state, onActiveSectionChanged) {
        widgetSectionsListEffect(state, onActiveSectionChanged)
    }

    // A change of any key cancels the running coroutine and launches it again.
    LaunchedEffect(state, onActiveSectionChanged, scrollEffect)
}

@Composable
public fun rememberWidgetSectionsListState(
    scrollState: ScrollState
): WidgetSectionsListState = remember(scrollState) {
    // Passing the same ScrollState reuses this instance, and a new one creates a fresh state.
    WidgetSectionsListState(scrollState)
}

@Composable
private fun TrailingSpacer(state: WidgetSectionsListState) {
    // Converts the state's pixel height to Dp with the current density.
    VSpacer(with(LocalDensity.current) { state.trailingSpacerHeightPx.toDp() })
}

val LocalSectionScrollController = compositionLocalOf<WidgetSectionScrollController?> { null }

private val WidgetSectionsListShape = RoundedCornerShape(widgetSectionCornerRadius)
private val WidgetSectionsListGap = 0.75.unit
/**
 * Float tween of 120 ms with ease-in-out, visible across the module.
 */
internal val ScrollAnimation = tween<Float>(
    durationMillis = 120,
    easing = EaseInOut
)
