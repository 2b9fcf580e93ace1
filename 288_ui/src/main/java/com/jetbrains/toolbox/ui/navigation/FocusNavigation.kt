package com.jetbrains.toolbox.ui.navigation

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.modifier.modifierLocalConsumer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.toSize
import com.jetbrains.toolbox.ui.input.LocalTextInputFocus
import com.jetbrains.toolbox.ui.input.TextInputFocusTracker
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.jetbrains.crystal.traversal.ensureKeyboardInputMode
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.hotkeys.ShortcutSubscriptionScope
import org.jetbrains.crystal.layout.LocalVerticalScrollableState
import org.jetbrains.crystal.layout.ModifierLocalScrollableContext
import org.jetbrains.crystal.layout.ScrollableContext

private val DefaultNavigationLayout = NavigationLayout(DefaultNavigationLayoutKey, columns = 1)

val LocalFocusNavigation = staticCompositionLocalOf<FocusNavigationState?> { null }

val LocalNavigationLayout = compositionLocalOf { DefaultNavigationLayout }

/**
 * The scroll delta (pixels) bringing content spanning [targetStart]..[targetStart]+[targetSize]
 * into view within a viewport spanning [viewportStart]..[viewportStart]+[viewportSize].
 *
 * - A target at least as large as the viewport is aligned to the viewport's start.
 * - `stepForward == null`: center the target.
 * - `stepForward == true/false`: move toward centering the target, by at most two target sizes and
 *   only in the step's direction; a clipped target is always scrolled far enough to be revealed.
 */
internal fun scrollDeltaToReveal(
  viewportStart: Float,
  viewportSize: Float,
  targetStart: Float,
  targetSize: Float,
  stepForward: Boolean?,
): Float {
  // A zero or negative viewport has nothing to scroll within.
  if (viewportSize <= 0f) return 0f
  val viewportEnd = viewportStart + viewportSize
  val targetEnd = targetStart + targetSize
  // A target at least as tall as the viewport cannot fit, so its start goes to the viewport start
  // for any step direction.
  if (targetSize >= viewportSize) return targetStart - viewportStart // too big: top-align / reveal

  // Offset that centers the target. Example: viewport 0..100 and target 150..170 give 150 - 0 -
  // (100 - 20) / 2 = 110.
  val center = targetStart - viewportStart - (viewportSize - targetSize) / 2f
  if (stepForward == null) return center
  // Smallest nudge from the current scroll that reveals the target on the relevant leading edge: scroll
  // up by the top overflow, or scroll down by the bottom overflow. 0 if neither edge is clipped.
  val reveal = when {
    targetStart < viewportStart -> targetStart - viewportStart // top/leading edge above/left: backward-reveal
    targetEnd > viewportEnd -> targetEnd - viewportEnd         // bottom/trailing edge below: forward-reveal
    else -> 0f
  }
  // The centering offset is limited to two target sizes and to the step's direction.
  val keySize = if (targetSize > 0f) targetSize else Float.POSITIVE_INFINITY
  val cap = 2f * keySize
  val base = center.coerceIn(-cap, cap)
  // A forward step never scrolls backward, and a backward step never scrolls forward. Without a
  // clip, a target already on the far side of center stays put.
  val scroll = if (stepForward) base.coerceAtLeast(0f) else base.coerceAtMost(0f)
  return when {
    // A clipped target is revealed even against the step direction. For the example above stepping
    // forward, the capped scroll is 40, the reveal is 70, and the result is 70.
    reveal > 0f -> maxOf(scroll, reveal) // clipped: reveal it, even beyond the cap
    reveal < 0f -> minOf(scroll, reveal)
    else -> scroll
  }
}

internal fun NavigationDirection.isSingleStep(): Boolean = when (this) {
  NavigationDirection.Up, NavigationDirection.Down,
  NavigationDirection.Left, NavigationDirection.Right -> true
  else -> false
}

internal fun NavigationDirection.isForward(): Boolean = this == NavigationDirection.Down || this == NavigationDirection.Right

/**
 * Scrolls the target's container vertically by [scrollDeltaToReveal] for its window bounds, using the
 * [ScrollState] when present and the [ScrollableContext] otherwise. No-op when no scroll is needed.
 */
internal suspend fun revealInScroll(
  position: TargetScrollPosition,
  stepForward: Boolean?,
) {
  val viewportStart = position.scrollable.positionInWindow.y
  val viewportSize = position.scrollable.size.height.toFloat()
  val bounds = position.boundsInWindow
  val delta = scrollDeltaToReveal(
    viewportStart = viewportStart,
    viewportSize = viewportSize,
    targetStart = bounds.top,
    targetSize = bounds.bottom - bounds.top,
    stepForward = stepForward,
  )
  // Skips the scroll call when the target is already placed.
  if (delta == 0f) return
  // The scroll state takes the delta when present. The scrollable context is used only when no
  // scroll state was captured.
  position.scrollState?.scrollBy(delta) ?: position.scrollable.scrollBy(delta)
}

/**
 * Example: 7 keys in 3 columns give (7 - 1) / 3 = row 2.
 */
private val NavigableSection.lastRow: Int
  get() = (keys.size - 1) / columns

/** Maps a column index from a [fromCols]-wide grid onto a [toCols]-wide grid, rounding to nearest. */
private fun mapColumn(column: Int, fromCols: Int, toCols: Int): Int =
  if (fromCols > 1 && toCols > 1) {
    ((column.toFloat() * (toCols - 1)) / (fromCols - 1)).roundToInt().coerceIn(0, toCols - 1)
  } else {
    0
  }

/** The key in row [row] of [section], at [sourceColumn] when coming in from a [sourceCols]-wide section. */
private fun keyAt(section: NavigableSection, row: Int, sourceColumn: Int, sourceCols: Int): Any? {
  val column = mapColumn(sourceColumn, fromCols = sourceCols, toCols = section.columns)
  // A column beyond a short last row clamps to the last key. Example: 7 keys in 3 columns, row 2
  // column 2 gives index 8, clamped to 6.
  val index = (row * section.columns + column).coerceAtMost(section.keys.size - 1)
  return section.keys[index]
}

private fun positionOf(sections: List<NavigableSection>, key: Any): Pair<Int, Int>? {
  // If a key appears in several sections, the first section holding it wins.
  sections.forEachIndexed { i, s -> s.keys.indexOf(key).let { if (it >= 0) return i to it } }
  return null
}

/** One row down (up if [down] false) from [focused], crossing section seams. Returns null if no move. */
private fun moveOneRow(sections: List<NavigableSection>, focused: Any, down: Boolean): Any? {
  val (si, col0) = positionOf(sections, focused) ?: return null
  val section = sections[si]
  val col = col0 % section.columns
  if (down) {
    val target = col0 - col + section.columns // first key of next row in the same grid
    // The next row exists but may be short. A column past its end falls back to the section's last
    // key. Example: 7 keys in 3 columns, moving down from index 5 gives min(8, 6) = 6.
    if (target < section.keys.size) return section.keys[(col0 + section.columns).coerceAtMost(section.keys.size - 1)]
    val next = sections.getOrNull(si + 1) ?: return null
    // Entering the next section keeps the column proportionally, landing in its top row.
    return keyAt(next, row = 0, sourceColumn = col, sourceCols = section.columns)
  } else {
    val target = col0 - section.columns
    if (target >= 0) return section.keys[target]
    val prev = sections.getOrNull(si - 1) ?: return null
    // Entering the previous section lands in its last row, which may be short.
    return keyAt(prev, row = prev.lastRow, sourceColumn = col, sourceCols = section.columns)
  }
}

private fun moveRows(sections: List<NavigableSection>, focused: Any, down: Boolean, rows: Int): Any? {
  var current = focused
  // If a step fails partway, PageDown lands on the last key overall and PageUp on the first. The
  // return exits moveRows, not just the lambda.
  repeat(rows) { current = moveOneRow(sections, current, down) ?: return if (down) sections.last().keys.last() else sections.first().keys.first() }
  return current
}

/**
 * Pure navigation: the key that owns focus after moving from [focused] in [direction]. [sections] is
 * ordered as in the tree and carries each section's column geometry, so up/down work across the flat,
 * seamless sequence of keys — crossing section edges in both directions and between sections of
 * different widths. Up/Down/PageUp/PageDown keep the column proportionally. Returns null when there's
 * nothing to move to.
 */
internal fun navigate(sections: List<NavigableSection>, focused: Any?, direction: NavigationDirection): Any? {
  // Dropping empty sections keeps neighbour lookups and first() or last() calls from landing on a
  // section with no keys.
  val sections = sections.filter { it.keys.isNotEmpty() } // empty sections hold no targets
  val allKeys = sections.flatMap { it.keys }
  if (allKeys.isEmpty()) return null
  if (focused == null) return when (direction) {
    // With nothing focused, Up and PageUp do not enter the list.
    NavigationDirection.Up, NavigationDirection.PageUp -> null
    NavigationDirection.End -> allKeys.last()
    else -> allKeys.first() // Down, PageDown, Left, Right, Home all enter at the start of the list
  }

  // A focused key missing from every section restarts at the first key.
  val (si, l) = positionOf(sections, focused) ?: return allKeys.first()
  val keys = sections[si].keys
  val cols = sections[si].columns
  val n = keys.size
  val c = l % cols
  return when (direction) {
    NavigationDirection.Up -> moveOneRow(sections, focused, down = false)
    NavigationDirection.Down -> moveOneRow(sections, focused, down = true)
    // Left and Right stay within the row and never cross into another section.
    NavigationDirection.Left -> if (c > 0) keys[l - 1] else null
    // A short last row ends before the last column.
    NavigationDirection.Right -> if (c < cols - 1 && l + 1 < n) keys[l + 1] else null
    NavigationDirection.PageDown -> moveRows(sections, focused, down = true, rows = 6)
    NavigationDirection.PageUp -> moveRows(sections, focused, down = false, rows = 6)
    NavigationDirection.Home -> allKeys.first()
    NavigationDirection.End -> allKeys.last()
  }
}

/**
 * Marks this composable as focus-navigable under [key]: it both brings itself into view on focus
 * and records where it sits so it can scroll just-into-view.
 */
@Composable
fun FocusNavigationState.navigationTarget(key: Any): Modifier {
  val target = targetFor(key)
  val scrollable = remember(target) { mutableStateOf<ScrollableContext?>(null) }
  val verticalScrollState = LocalVerticalScrollableState.current
  val layout = LocalNavigationLayout.current
  return Modifier.then(NavigationTargetAttachElement(this, key, layout))
    .modifierLocalConsumer { scrollable.value = ModifierLocalScrollableContext.current }
    .onGloballyPositioned {
      val sc = scrollable.value
      // Without a scrollable context the position is null, and the host falls back to
      // bringIntoView.
      target.scrollPosition = if (sc != null) {
        TargetScrollPosition(sc, verticalScrollState, Rect(it.positionInWindow(), it.size.toSize()))
      } else {
        null
      }
    }
    .bringIntoViewRequester(bringIntoViewRequesterFor(key))
    .focusRequester(focusRequesterFor(key))
    .onFocusChanged { updateTargetFocus(key, it.isFocused || it.hasFocus) }
}

/** Ordered sections of (sectionKey, focusable keys) in the tree, one descriptor per section. */
@Composable
fun RegisterNavigationSections(sections: List<Pair<Any, List<Any>>>) {
  val state = LocalFocusNavigation.current
  // Each change to the sections list replaces the whole registered set.
  DisposableEffect(state, sections) {
    state?.replaceSections(
      sections.map { (sectionKey, keys) ->
        sectionKey to keys.map { NavigableElement(it, state.focusRequesterFor(it)) }
      },
    )
    onDispose {}
  }
}

/** Registers [elements] as the section [sectionKey] and unregisters the section when it leaves. */
@Composable
fun RegisterSectionNavigation(sectionKey: Any, elements: List<NavigableElement>) {
  val navState = LocalFocusNavigation.current
  DisposableEffect(navState, sectionKey) {
    onDispose { navState?.unregister(sectionKey) }
  }
  // Re-registers after every successful recomposition, so the element list stays current. Removal
  // happens only when the section leaves or its key changes.
  SideEffect { navState?.register(sectionKey, elements) }
}

/**
 * Hosts focus navigation for [content]: provides a [FocusNavigationState] through
 * [LocalFocusNavigation], scrolls each navigation target into view before focusing it, and installs
 * the keyboard navigation shortcuts.
 */
@Composable
fun FocusNavigationHost(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  val state = remember { FocusNavigationState() }
  val scope = rememberCoroutineScope()
  DisposableEffect(state, scope) {
    state.setFocusStrategy { key, direction ->
      scope.launch {
        val position = state.targetFor(key).scrollPosition
        // Only single steps carry a direction. Page, Home and End center the target.
        val forward = if (direction.isSingleStep()) direction.isForward() else null
        if (position == null) {
          state.bringIntoViewRequesterFor(key).bringIntoView()
        } else {
          revealInScroll(position, forward)
        }
        // Focus is requested only after scrolling, so the target is on screen when it takes focus.
        state.focusRequesterFor(key).requestFocus()
      }
    }
    onDispose {}
  }
  CompositionLocalProvider(LocalFocusNavigation provides state) {
    Box(modifier) { content() }
  }
  GlobalFocusNavigation(state)
}

@Composable
private fun GlobalFocusNavigation(state: FocusNavigationState) {
  val inputModeManager = LocalInputModeManager.current
  val focusManager = LocalFocusManager.current
  val textInputFocus = LocalTextInputFocus.current

  // Handlers are re-subscribed whenever the element set or the focused key changes.
  DisposableShortcutSubscription(state.allElements, state.focusedElementKey ?: Unit) {
    // When Up cannot move, it drops focus instead of staying put, and consumes the key only if
    // something was focused.
    addNavigationShortcut(state, textInputFocus, inputModeManager, Key.DirectionUp, NavigationDirection.Up) {
      if (state.focusedElementKey != null) {
        focusManager.clearFocus()
        true
      } else {
        false
      }
    }
    addNavigationShortcut(state, textInputFocus, inputModeManager, Key.DirectionDown, NavigationDirection.Down)
    addNavigationShortcut(state, textInputFocus, inputModeManager, Key.PageUp, NavigationDirection.PageUp)
    addNavigationShortcut(state, textInputFocus, inputModeManager, Key.PageDown, NavigationDirection.PageDown)
    // Home/End jump to the first/last element, but only while not typing in a text field (where they move the caret).
    addNavigationShortcut(state, textInputFocus, inputModeManager, Key.MoveHome, NavigationDirection.Home)
    addNavigationShortcut(state, textInputFocus, inputModeManager, Key.MoveEnd, NavigationDirection.End)
  }
}

private fun ShortcutSubscriptionScope.addNavigationShortcut(
  state: FocusNavigationState,
  textInputFocus: TextInputFocusTracker,
  inputModeManager: InputModeManager,
  key: Key,
  direction: NavigationDirection,
  onNoMove: () -> Boolean = { state.focusedElementKey != null },
) {
  addShortcutHandler(key, true) {
    when {
      // A focused text field that claims this key keeps it.
      textInputFocus.claimsKey(key) -> false
      state.allElements.isEmpty() -> false
      else -> {
        // Switches to keyboard input mode before moving focus.
        ensureKeyboardInputMode(inputModeManager)
        state.move(direction) || onNoMove()
      }
    }
  }
}
