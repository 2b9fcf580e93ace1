package com.jetbrains.toolbox.ui.components.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/** One row of [ListWithCollapsibleSections]; [content] gets the modifier carrying the row's focus handling. */
data class ListItem(
    val key: String,
    val isFocusable: Boolean = true,
    val isHeader: Boolean = false,
    val content: @Composable (Modifier) -> Unit,
)

/**
 * A section of [ListWithCollapsibleSections]: its header row, then its rows while it is expanded. The section is expanded
 * at first unless it holds more than [collectionPageSize] items; [isExpandedOverride], when not null, wins over the
 * section's own state. Collapsing the section calls [scrollToTheSectionHeader].
 */
@Composable
fun <T> collapsibleSection(
    items: List<T>,
    collectionKey: String,
    collectionPageSize: Int = Int.MAX_VALUE,
    isExpandedOverride: Boolean? = null,
    scrollToTheSectionHeader: suspend () -> Unit,
    sectionHeader: (isExpanded: Boolean, onToggle: () -> Unit) -> ListItem,
    listItem: (T) -> ListItem,
): List<ListItem> {
    val scope = rememberCoroutineScope()
    var expanded by remember(collectionKey) { mutableStateOf(items.size <= collectionPageSize) }
    val isExpanded = isExpandedOverride ?: expanded
    val header = sectionHeader(isExpanded) {
        expanded = !isExpanded
        if (isExpanded) scope.launch { scrollToTheSectionHeader() }
    }
    return if (isExpanded) listOf(header) + items.map(listItem) else listOf(header)
}

internal fun getNextFocusableItem(list: List<ListItem>, index: Int): Pair<Int, ListItem>? =
    (index + 1 until list.size).firstOrNull { list[it].isFocusable }?.let { it to list[it] }

internal fun getPreviousFocusableItem(list: List<ListItem>, index: Int): Pair<Int, ListItem>? =
    (minOf(index, list.size) - 1 downTo 0).firstOrNull { list[it].isFocusable }?.let { it to list[it] }
