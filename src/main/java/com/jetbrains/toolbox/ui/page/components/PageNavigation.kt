package com.jetbrains.toolbox.ui.page.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.navigation.FocusNavigationState
import com.jetbrains.toolbox.ui.navigation.navigationTarget
import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalInputModeManager
import com.jetbrains.toolbox.ui.navigation.NavigableElement
import com.jetbrains.toolbox.ui.navigation.NavigationDirection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.crystal.traversal.ensureKeyboardInputMode
import org.tinylog.kotlin.Logger

/**
 * The arrow-key focus navigation of a page: the [state] its focusables register against, together
 * with the page's [sections].
 */
public class PageNavigation internal constructor(
  public val state: FocusNavigationState,
  /**
   * Each section's `itemKeys`, in navigation order — see [PageNavSection].
   */
  internal val sections: List<PageNavSection>,
) {
  /**
   * Returns the modifier that registers the element identified by [key] as a navigation target of
   * [state].
   */
  @Composable
  public fun navigationTarget(key: Any): Modifier = state.navigationTarget(key)

  /** Brings the element identified by [key] into view. */
  public suspend fun reveal(key: Any) {
    state.bringIntoViewRequesterFor(key).bringIntoView()
  }
}


/**
 * Collects the navigable sections declared by [block] and pairs them with a remembered [FocusNavigationState].
 *
 * [block] declares the sections and their item keys, in display order.
 *
 * @see PageNavigationBuilder
 */
@Composable
fun rememberPageNavigation(block: PageNavigationBuilder.() -> Unit): PageNavigation {
    // Remembered so focus-requester bookkeeping survives recomposition.
    val state = remember { FocusNavigationState() }
    // The builder runs again on every recomposition. The remember calls below are keyed on this
    // list, so they rebuild only when it compares unequal.
    val sections = PageNavigationBuilder().apply(block).sections.toList()
    return PageNavigation(state, sections)
}

/**
 * Wires [navigation] to a content area:
 * registers its sections into the [FocusNavigationState] and returns the modifier that turns arrow-key presses into
 * focus moves. Returns `null` for a `null` [navigation] so callers simply pass the nullable result on.
 *
 * The caller supplies:
 * - [hasHeader] — whether the page header takes part in the item order, ahead of every section.
 * - [reveal] — how to scroll to and focus an item by element key: [TargetReveal.Composed] for an eagerly composed
 *   list, [TargetReveal.Virtualized] when items scroll out of composition.
 * - [sectionsShareOneGrid] — whether every section's items share a single grid. When `true`, a warning is logged
 *   if any section after the first has no header.
 *
 * @see TargetReveal.Composed
 * @see TargetReveal.Virtualized
 */
@Composable
fun rememberPageNavigationBinding(
    navigation: PageNavigation?,
    hasHeader: Boolean,
    sectionsShareOneGrid: Boolean,
    reveal: TargetReveal
): PageNavigationBinding? {
    navigation ?: return null
    val state = navigation.state
    val scope = rememberCoroutineScope()
    // Used to switch into keyboard input mode before focus is moved
    val inputModeManager = LocalInputModeManager.current

    val domainSections = navigation.sections
    val sections = remember(domainSections) {
        domainSections.map { section ->
            section.key to section.itemKeys.map { key ->
                NavigableElement(key, state.focusRequesterFor(key))
            }
        }
    }
    val itemOrder = remember(domainSections, hasHeader) {
        buildList {
            if (hasHeader) add("page-header")
            domainSections.forEach { section ->
                if (section.hasHeader) add(section.key)
                addAll(section.itemKeys)
            }
        }
    }

    if (sectionsShareOneGrid) {
        // Only the first section may omit its header, so it is excluded from the count.
        val misplacedBoundaries = domainSections.drop(1).count { !it.hasHeader }
        if (misplacedBoundaries > 0) {
            Logger.warn {
                "PageNavigation: a headerless items(...) block in a grid is only layout-correct as the first block; " +
                    "found $misplacedBoundaries misplaced of ${domainSections.size} sections. Arrow Up/Down may desync." +
                    " Use section(key, …) with a full-span header for mid-grid boundaries."
            }
        }
    }

    // Registers the sections in the navigation graph
    DisposableEffect(sections) {
        state.replaceSections(sections)
        onDispose { }
    }

    // Lets the long-lived lambdas below read the latest reveal without restarting the effects.
    val currentReveal by rememberUpdatedState(reveal)
    // Virtualized content resolves its column count from the client on each read
    SideEffect {
        // Virtualized targets can lose their attachment by scrolling out of composition, so they
        // are not skipped.
        state.skipsUnattachedTargets = reveal !is TargetReveal.Virtualized
        // A missing or non-positive column count falls back to 1. A provider returning 0 or null
        // yields 1, and so does any non-virtualized reveal.
        state.virtualizedColumns = {
            (currentReveal as? TargetReveal.Virtualized)
                ?.columns?.invoke()?.coerceAtLeast(1) ?: 1
        }
    }

    // Reveal and focus an item by bringing it into view (composed) or scrolling then awaiting
    // composition (virtualized), then requesting focus on it.
    DisposableEffect(state, itemOrder) {
        // The strategy captures itemOrder, so the effect is keyed on it and reinstalls the lambda
        // whenever the order changes.
        state.focusStrategy = { key ->
            scope.launch {
                inputModeManager.ensureKeyboardInputMode()
                // snapshotFlow tracks whatever the client reads, so `visibleKeys` must be a State-backed
                // (derivedStateOf) list.
                when (val r = currentReveal) {
                    is TargetReveal.Composed -> {
                        r.bringIntoView(key)
                        state.focusRequesterFor(key).requestFocus()
                    }
                    is TargetReveal.Virtualized -> {
                        val inComposition = { r.visibleKeys().any { it == key } }
                        val itemIndex = itemOrder.indexOf(key)
                        // itemIndex counts the page header and every section header ahead of the
                        // key, so it matches the list's item index only when the list lays those
                        // headers out as items too. For example, with hasHeader and a headed
                        // section "a" holding x and y, the order is page-header, a, x, y, so y
                        // scrolls to 3. A key missing from itemOrder gives -1 and is focused
                        // without scrolling.
                        if (!inComposition() && itemIndex >= 0) {
                            r.scrollToItem(itemIndex)
                            // Wait until the item has joined the composition
                            snapshotFlow(inComposition).first { it }
                        }
                        state.focusRequesterFor(key).requestFocus()
                    }
                }
            }
        }
        onDispose { }
    }


    // Arrow, paging and Home/End keys move focus between the graph's items while focus is inside this group.
    // Keys are left unconsumed when nothing in the graph is focused or the key has no navigation direction.
    var withinNavigationBounds by remember { mutableStateOf(false) }
    val binding = Modifier
        .focusGroup()
        .onFocusChanged { withinNavigationBounds = it.hasFocus }
        .onPreviewKeyEvent { keyEvent ->
            if (withinNavigationBounds && keyEvent.type == KeyEventType.KeyDown) {
                // With no graph item focused, the key goes back to other handlers unconsumed.
                if (state.focusedElementKey == null) return@onPreviewKeyEvent false
                val direction = keyEvent.toNavigationDirection() ?: return@onPreviewKeyEvent false
                // The result of move decides whether the key event is consumed.
                state.move(direction)
            } else false
        }

    return PageNavigationBinding(state = state, modifier = binding)
}



private fun KeyEvent.toNavigationDirection(): NavigationDirection? = when (key) {
    Key.DirectionUp -> NavigationDirection.Up
    Key.DirectionDown -> NavigationDirection.Down
    Key.DirectionLeft -> NavigationDirection.Left
    Key.DirectionRight -> NavigationDirection.Right
    Key.PageUp -> NavigationDirection.PageUp
    Key.PageDown -> NavigationDirection.PageDown
    Key.MoveHome -> NavigationDirection.Home
    Key.MoveEnd -> NavigationDirection.End
    else -> null
}
