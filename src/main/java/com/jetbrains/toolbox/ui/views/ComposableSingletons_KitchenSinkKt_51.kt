/*
 * Shows a labelled row with a pager over ten pages and two links that step its current position.
 * The index lives in remembered Compose state, so each click writes it and triggers a
 * recomposition, which passes the new value to the pager.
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
 * Kitchen sink row with a pager that is only moved by the "<" and ">" links.
 */
internal object ComposableSingletons_KitchenSinkKt_51 {
  @Composable
  operator fun invoke(rowScope: RowScope) {
  val count = 10
  // remember keeps the index across recompositions; it starts at the first page, 0.
  var selectedIndex by remember { mutableStateOf(0) }
  Row(verticalAlignment = Alignment.CenterVertically) {
  Label("Gradual:")
  Spacer(modifier = Modifier.width(1.unit))
  WizardPager(selectedIndex, count)
  Spacer(modifier = Modifier.width(2.unit))
  // Stepping back is clamped at 0: from 0, 0 - 1 = -1 becomes 0, so the index never goes negative.
  LinkButton(text = "<",
  onClick = { selectedIndex = 0.coerceAtLeast(selectedIndex - 1) }
  )
  Spacer(modifier = Modifier.width(1.unit))
  // Stepping forward is clamped at count - 1: from 9, 9 + 1 = 10 becomes 9.
  LinkButton(text = ">",
  onClick = { selectedIndex = (count - 1).coerceAtMost(selectedIndex + 1) }
  )
  }
  }
}
