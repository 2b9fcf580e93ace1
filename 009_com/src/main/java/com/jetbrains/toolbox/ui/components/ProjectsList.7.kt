/*
 * Renders a lazy list of ListItem rows with a keyboard-driven selection that follows each item's
 * key when the list changes, plus helpers for filtering projects and picking default open-item
 * keys. The selection lives in two remembered states, an index and a key. A LaunchedEffect
 * re-resolves the index from the key whenever the items change. The Down and Up shortcut handlers
 * pick the next or previous visible row, scroll it into view through scrollToKeepInView, and then
 * store the new index and key. One Mutex serializes the effect and both handlers so their reads
 * and writes never interleave.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.toolbox.datamodel.NewOpenItem
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.max
import org.jetbrains.crystal.DisposableShortcutSubscription

@Composable
fun LazyColumnWithKeyboardNavigation(
  items: List<ListItem>,
  modifier: Modifier = Modifier,
  state: LazyListState = rememberLazyListState(),
  preselectFirst: Boolean = false,
  contentPadding: PaddingValues = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
) {
  // -1 means nothing is selected; the key is what lets the selection survive reordering or
  // replacement of the items list.
  val currentIndex = remember { mutableStateOf(-1) }
  val currentKey = remember { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()
  val mutex = remember { Mutex() }
  val density = LocalDensity.current

  // Keep the selection on the same key when the items change
  LaunchedEffect(items, preselectFirst) {
    mutex.withLock {
      // If the selected key is no longer present, the index becomes -1 and the key is cleared on
      // the next line.
      currentIndex.value = items.indexOfFirst { it.key == currentKey.value }

      if (currentIndex.value == -1) currentKey.value = null

      // With preselectFirst, an empty selection falls to the first non-header row. If every row is
      // a header, the selection stays at -1 with a null key.
      if (preselectFirst && currentIndex.value == -1) {
        currentIndex.value = items.indexOfFirst { !it.isHeader }
        if (currentIndex.value != -1)
          currentKey.value = items[currentIndex.value].key
      }
    }
  }

  DisposableShortcutSubscription(arrayOf(items)) {
    onShortcutKey(Key.DirectionDown, ctrl = false, shift = false) {
      scope.launch {
        mutex.withLock {
          if (currentIndex.value < items.size - 1) {
            // This compares each item's own index property, not its list position, and skips
            // collapsed sections, non-expanded projects, headers of collapsed sections and
            // ShowMore rows.
            var index = items.indexOfFirst {
              it.index > currentIndex.value &&
              (it !is ListItem.Section || it.isExpanded) &&
              (it !is ListItem.Project || it.project.isExpanded) &&
              (it !is ListItem.Header || it.isSectionExpanded) &&
              it !is ListItem.ShowMore
            }
            if (index == -1) return@withLock
            // A trailing header is never selected. For example, with 5 items, a current index of 3
            // and a header at 4, the index stays 3, but the scroll still runs.
            if (index == items.size - 1 && items.last().isHeader) index = currentIndex.value

            // Scrolling finishes before the selection moves. Passing the last list position lets
            // scrollToKeepInView snap to the end when the last row is chosen.
            state.scrollToKeepInView(density, index, items.size - 1, contentPadding)

            currentIndex.value = index
            currentKey.value = items[index].key
          }
        }
      }
    }
    onShortcutKey(Key.DirectionUp, ctrl = false, shift = false) {
      scope.launch {
        mutex.withLock {
          // Both branches need currentIndex to be at least 1, so moving up from the first row or
          // from no selection does nothing.
          if (currentIndex.value > 0 || ((currentIndex.value - 1) >= 0 && items[currentIndex.value - 1].isHeader)) {
            val index = items.indexOfLast {
              it.index < currentIndex.value &&
              (it !is ListItem.Section || it.isExpanded) &&
              (it !is ListItem.Project || it.project.isExpanded) &&
              (it !is ListItem.Header || it.isSectionExpanded) &&
              it !is ListItem.ShowMore
            }
            if (index == -1) return@withLock

            state.scrollToKeepInView(density, index, items.size - 1, contentPadding)

            currentIndex.value = index
            currentKey.value = items[index].key
          }
        }
      }
    }
  }

  LazyColumn(
    modifier = modifier.fillMaxSize().background(MaterialTheme.colors.surface),
    state = state,
    contentPadding = contentPadding
  ) {
    // Rows are keyed by item.key, so Compose keeps per-row state across reorders and calls
    // release() once a row leaves composition.
    items.forEachIndexed { index, item ->
      item(item.key) {
        DisposableEffect(Unit) {
          onDispose { item.release() }
        }

        // Headers only show selected or normal styling. Other rows run their own onKeyAction
        // commands only while they are the selected index.
        when (item) {
          is ListItem.Header -> HeaderItem(item, if (index == currentIndex.value) "selected" else "normal")
          is ListItem.InfoEmptyList -> item.Content()
          is ListItem.VMOptions -> item.Content(
            focused = index == currentIndex.value,
            onKey = { key, ctrl, shift ->
              (index == currentIndex.value && performKeyAction(key, ctrl, shift, item.onKeyAction)) ||
              performKeyAction(key, ctrl, shift)
            }
          )

          else -> item.Content(
            focused = index == currentIndex.value,
            onKey = { key, ctrl, shift ->
              (index == currentIndex.value && performKeyAction(key, ctrl, shift, item.onKeyAction)) ||
              performKeyAction(key, ctrl, shift)
            }
          )
        }
      }
    }
  }
}

@OptIn(ExperimentalComposeUiApi::class)
private fun performKeyAction(key: Key, ctrl: Boolean, shift: Boolean, action: OnKeyAction? = null): Boolean {
  // The first command whose key, ctrl and shift all match exactly runs, and no later command is
  // tried. A null action has no commands and returns false.
  for (keyCommand in action?.keyCommands ?: arrayOf())
    if (key == keyCommand.key && ctrl == keyCommand.ctrl && shift == keyCommand.shift) {
      keyCommand.action()
      return true
    }

  return false
}

// Projects whose name or path match the filter, best match first; path matches weigh less
private fun ProjectsModel.filterAndSortByPriority(filter: String): List<Project> {
  val projects = all()

  if (filter.isEmpty()) return projects

  // The leading "*" lets the case-insensitive pattern match anywhere in the text, not only at the
  // start.
  val matcher = NameUtil.buildMatcher("*$filter", NameUtil.MatchingCaseSensitivity.NONE)

  return projects
    .filter { project -> listOf(project.name, project.displayPath).any { matcher.matches(it) } }
    .sortedByDescending {
      // Name degree 100 and path degree 200 give max(100, 150) = 150, so a path match must score a
      // third more than a name match to rank above it.
      max(matcher.matchingDegree(it.name), (matcher.matchingDegree(it.displayPath) * 0.75).toInt())
    }
}

internal fun Project.openingKey(): String = "opening-${key()}"

// Key of the open item matching the default one, else of the first open item
private fun LocalProject.defaultOpenItemKey(): String {
  // This uses the open items' own descending order. With no open items, the result is an empty
  // string.
  val sortedItems = openItems.sortedDescending()
  return sortedItems.firstOrNull {
    it.applicationType == defaultOpenItem.applicationId && it.channelId == defaultOpenItem.channelId
  }?.key ?: sortedItems.firstOrNull()?.key ?: ""
}

/**
 * This returns the key of the installed new-open item whose channelId equals defaultNewOpenItem.
 * It returns null when defaultNewOpenItem is null or nothing matches.
 */
private fun LocalProject.newDefaultOpenItemKey(): String? {
  defaultNewOpenItem?.let { channelId ->
    newOpenItems.firstOrNull { (it as? NewOpenItem.Installed)?.channelId == channelId }?.let { return it.key }
  }
  return null
}

private suspend fun LazyListState.scrollToKeepInView(
  density: Density,
  index: Int,
  totalItems: Int,
  contentPadding: PaddingValues
) {
  scrollBy(0f)

  val layoutInfo = layoutInfo
  // Every row is assumed to share the height of the first visible row, and that height is 0 when
  // nothing is visible.
  val itemHeight = layoutInfo.visibleItemsInfo.firstOrNull()?.size ?: 0
  val visibleItemsHeight = (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset)
  val topPadding = with(density) { contentPadding.calculateTopPadding().toPx() }
  val bottomPadding = with(density) { contentPadding.calculateBottomPadding().toPx() }
  // This is an estimate of the full content height, used to tell whether everything already fits
  // in the viewport.
  val endOffset = layoutInfo.totalItemsCount * itemHeight + topPadding + bottomPadding

  when {
    // For the last row, the list scrolls to totalItemsCount, past the final index, which pins it
    // to the bottom.
    totalItems == index -> scrollToItem(layoutInfo.totalItemsCount)
    visibleItemsHeight >= endOffset -> scrollToItem(index)
    else -> {
      // For example, with a 400px viewport, 40px rows and 8px top padding, 10 rows fit and
      // spaceBefore = 9 * 40 - 8 = 352.
      val visibleItemsCount = visibleItemsHeight / itemHeight
      val spaceBefore = (visibleItemsCount - 1) * itemHeight - topPadding

      val firstVisible = firstVisibleItemIndex
      // This is the pixel distance from the first visible row to the target. A negative value
      // means the target is above the viewport, so it scrolls straight to the target.
      var height = itemHeight * (index - firstVisible).toFloat()

      if (height < 0) {
        scrollToItem(index)
      }
      else {
        height += topPadding
        // This scrolls only when the target's offset falls outside spaceBefore..viewport. For
        // example, with 40px rows, first visible 5, target 17, offset 0, no padding and a 400px
        // viewport: height is 480, which is outside 360..400 and in the lower half, so it scrolls
        // by 480 - 400 + 40 = 120.
        if (height + firstVisibleItemScrollOffset !in spaceBefore..visibleItemsHeight.toFloat()) {
          scrollBy(
            if (height >= layoutInfo.viewportSize.height / 2)
              height + firstVisibleItemScrollOffset - visibleItemsHeight + itemHeight + bottomPadding
            else
              height - spaceBefore
          )
        }
      }
    }
  }
}

@Composable
fun HeaderItem(item: ListItem.Header, state: String?) {
  // Normal headers are drawn at half opacity with 6dp padding, while selected ones are drawn fully
  // opaque with no padding.
  val alpha = if (state == "normal") .5f else 1f
  Box(
    Modifier
      .background(MaterialTheme.colors.surface)
      .padding(4.dp, 0.dp, 4.dp, 0.dp)
      .fillMaxWidth()
  ) {
    Text(
      item.title(),
      color = MaterialTheme.colors.textSecondary,
      modifier = Modifier
        .scale(0.9f)
        .padding(if (alpha != 1f) 6.dp else 0.dp)
        .graphicsLayer(alpha = alpha),
      style = MaterialTheme.typography.textNormal,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )

    // The trailing content sits at the right edge and shares the header's opacity.
    Box(Modifier.align(Alignment.CenterEnd).graphicsLayer(alpha = alpha)) { item.trailingContent?.invoke() }
  }
}
