/*
 * Lays out the main tabs as one horizontal row, with a tab switcher filling the free width and a
 * search field at the end. The selected index and the filter text are owned by the caller: this
 * composable only shows them and reports changes through the callbacks. Tab events have their
 * EventGenerator turned into a FusEnums.UIGenerator before reaching onTabChange.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.toFusUIGenerator
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.geometry.unit

/**
 * Content of the main tabs island: the tab row takes the remaining width,
 * the search input sits at the end.
 */
@Composable
internal fun BoxScope.GatewayMainTabsContent(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onTabChange: (index: Int, uiGenerator: FusEnums.UIGenerator) -> Unit,
    filter: TextFieldValue,
    onFilterChange: (TextFieldValue) -> Unit,
) {
    Row(
      Modifier,
      Arrangement.Start,
      Alignment.Top
    ) {
      // weight(1f) gives this row only the width left after the unweighted search row is measured,
      // so the tab row's fillMaxWidth cannot push the search input off screen.
      Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        // The light theme uses the primary color; otherwise the surrounding content color is used.
        // A background line height of 0 leaves only the indicator line.
        TabSwitchTabRow(
          items = items,
          index = selectedTabIndex,
          onIndexChanged = {
            tabIndex: Int, generator: EventGenerator -> onTabChange(tabIndex, generator.toFusUIGenerator())
            },
          modifier = Modifier.fillMaxWidth(),
          color = if (MaterialTheme.colors.isLight) MaterialTheme.colors.primary else LocalContentColor.current,
          backgroundLineHeight = 0.unit,
          indicatorLineHeight = 3.25.unit
        )
      }
      // Fixing the height to the tab height lets CenterVertically line the search input up with
      // the tabs.
      Row(
        Modifier
          .height(defaultTabHeight)
          .padding(start = 2.unit, top = 0.dp, end = 0.dp, bottom = 0.dp),
        Arrangement.End,
        Alignment.CenterVertically) {
        // The filter callback must feed a new value back, or the field keeps showing the old text.
        SearchInput(filter, onFilterChange)
      }
    }
}
