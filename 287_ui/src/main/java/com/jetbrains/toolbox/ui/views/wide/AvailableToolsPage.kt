/*
 * Builds the header and section pieces of a wide tools page with Compose. ToolsHeader keeps the
 * search-open flag and passes it, with the caller's query and update count, to ToolsHeaderContent,
 * which renders inside the page title. The query itself belongs to the caller and changes only
 * through onQueryChange. The section helpers stack content with fixed spacing, draw headers that
 * can carry a chevron, and show text in the palette's secondary color.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.components.PageSectionHeader
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
private fun ToolsHeader(
  updateCount: Int,
  onUpdateAll: () -> Unit,
  query: TextFieldValue,
  onQueryChange: (TextFieldValue) -> Unit,
) {
  val i18n = LocalI18n.current
  // Remembered here, so the same state object reaches ToolsHeaderContent on every recomposition.
  val searchOpen = remember { mutableStateOf(false) }
  PageHeader(
    title = PageTitleSpec.Text(trl("Tools")) {
      ToolsHeaderContent(
        query,
        i18n,
        onQueryChange,
        updateCount,
        onUpdateAll,
        searchOpen,
      )
    }
  )
}

// The header's search and actions: while search is open or the query is non-empty, the search field (220 dp) and a
// button that empties the query and closes it; otherwise "Update all (n)" for a positive count and the search button.
@Composable
private fun ToolsHeaderContent(
  query: TextFieldValue,
  i18n: I18n,
  onQueryChange: (TextFieldValue) -> Unit,
  updateCount: Int,
  onUpdateAll: () -> Unit,
  searchOpen: MutableState<Boolean>,
) {
  // A non-empty query keeps the field open even while the flag is false, for example a query the
  // caller sets from outside.
  if (searchOpen.value || query.text.isNotEmpty()) {
    Input(query, Modifier.width(220.dp), onQueryChange, placeholder = i18n.tr("Search"))
    // The query is emptied first, so once the flag is false the field closes.
    val clearSearch = remember(onQueryChange) { { onQueryChange(TextFieldValue("")); searchOpen.value = false } }
    IconButton(GenericImageKeys.Close, contentDescription = i18n.tr("Clear search"), onClick = clearSearch)
  } else {
    // A count of 0 or less hides the link, while 3 shows "Update all (3)".
    if (updateCount > 0) {
      Link(i18n.tr("Update all ({{count}})", "count" to updateCount.toString()), onClick = onUpdateAll)
    }
    // The unkeyed lambda keeps the first searchOpen it captured, which works because ToolsHeader
    // always passes the same remembered state.
    IconButton(GenericImageKeys.Search, contentDescription = i18n.tr("Search"), onClick = remember { { searchOpen.value = true } })
  }
}

@Composable
private fun ToolsSection(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
  // Children are spaced 0.75 units apart.
  SpacedColumn(0.75.unit, modifier, content = content)
}

// A null [expanded] renders a plain header without the chevron.
@Composable
private fun SectionHeader(
  title: String,
  expanded: Boolean? = null,
  onToggle: (() -> Unit)? = null,
) {
  if (expanded == null) {
    PageSectionHeader(title, modifier = Modifier.fillMaxWidth())
    return
  }
  Row(
    verticalAlignment = Alignment.CenterVertically,
    modifier = Modifier
      .fillMaxWidth()
      .let { if (onToggle != null) it.clickable { onToggle() } else it },
  ) {
    // The chevron points down when expanded and right when collapsed.
    Icon(
      imageResKey = if (expanded) GenericImageKeys.ChevronDown else GenericImageKeys.ChevronRight,
      size = 2.unit,
      modifier = Modifier.padding(start = 0.5.unit),
    )
    // No fillMaxWidth is needed here because the Row already fills the width.
    PageSectionHeader(title)
  }
}

@Composable
private fun SecondaryText(text: String) {
  // The text takes the secondary color because it is drawn inside WithContentColor.
  WithContentColor(CrystalPalette.General.secondaryText) {
    SecondaryTextContent(text)
  }
}

@Composable
private fun SecondaryTextContent(text: String) = Text(text)
