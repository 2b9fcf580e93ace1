/*
 * Shows a labelled row with a pager over ten pages, whose index is held in remembered Compose
 * state and changed from two places: the pager's own callback and the "<" and ">" links. Any write
 * to that state recomposes the row, so the pager gets the latest index whichever control set it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.WizardPager
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.geometry.unit

/**
 * Kitchen sink row with a pager whose pages can also be selected directly,
 * besides the "<" and ">" links.
 */
internal object ComposableSingletons_KitchenSinkKt_52 {
  @Composable
  operator fun invoke(rowScope: RowScope) {
  val count = 10
  var selectedIndex by remember { mutableStateOf(0) }
  Row(verticalAlignment = Alignment.CenterVertically) {
  Label("Arbitrary:")
  Spacer(modifier = Modifier.width(1.unit))
  // The lambda stores whatever index the pager reports, without the clamping the links apply.
  WizardPager(selectedIndex, count, false,
  { selectedIndex = it }
  )
  Spacer(modifier = Modifier.width(2.unit))
  // Stepping back stops at 0: from 3 the index becomes 2, and from 0 it stays 0.
  LinkButton(text = "<",
  onClick = { selectedIndex = 0.coerceAtLeast(selectedIndex - 1) }
  )
  Spacer(modifier = Modifier.width(1.unit))
  // Stepping forward stops at count - 1, so from 9 the index stays 9.
  LinkButton(text = ">",
  onClick = { selectedIndex = (count - 1).coerceAtMost(selectedIndex + 1) }
  )
  }
  }
}
