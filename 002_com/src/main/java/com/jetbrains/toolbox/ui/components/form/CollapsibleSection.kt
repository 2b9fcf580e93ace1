/*
 * Renders a titled section whose body can be collapsed. The first overload owns the open/closed
 * flag and keeps it across recreation with rememberSaveable. It flips the flag on each header
 * click and calls onExpand only when that click opens the section. The second, stateless overload
 * takes the flag and click handler from its caller, passes them to the collapsible column, and
 * wraps the body in a top-start Column with the given padding.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import org.jetbrains.crystal.layout.CollapsibleColumn as GatewayAwareCollapsibleColumn
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * Default body insets: one unit above the content and two below.
 */
private val DefaultCollapsibleSectionPaddings: PaddingValues =
  PaddingValues(top = 1.unit, bottom = 2.unit)

@Composable
fun CollapsibleSection(
  title: String,
  expanded: Boolean = false,
  contentPadding: PaddingValues = DefaultCollapsibleSectionPaddings,
  accordionSwitchModifier: Modifier = Modifier,
  onExpand: (FusEnums.UIGenerator) -> Unit = {},
  content: @Composable CollapsibleColumnScope.() -> Unit,
) {
  // The expanded argument only seeds the saved state; later changes to it are not read, because
  // rememberSaveable has no keys here.
  var expandedState by rememberSaveable { mutableStateOf(expanded) }

  CollapsibleSection(
    title = title,
    expanded = expandedState,
    contentPadding = contentPadding,
    accordionSwitchModifier = accordionSwitchModifier,
    onHeaderClick = {
      expandedState = !expandedState
      if (expandedState) {
        // Expansion is reported as a mouse action, and collapsing reports nothing.
        onExpand(FusEnums.UIGenerator.MOUSE)
      }
    },
    content = content,
  )
}

@Composable
fun CollapsibleSection(
  title: String,
  modifier: Modifier = Modifier,
  expanded: Boolean = false,
  contentPadding: PaddingValues = DefaultCollapsibleSectionPaddings,
  onHeaderClick: () -> Unit,
  accordionSwitchModifier: Modifier = Modifier,
  content: @Composable CollapsibleColumnScope.() -> Unit,
) {
  GatewayAwareCollapsibleColumn(
    name = title,
    handleCollapse = onHeaderClick,
    modifier = modifier.padding(top = 2.25.unit),
    expanded = expanded,
    contentColor = LocalContentColor.current,
    accordionSwitchModifier = accordionSwitchModifier,
    content = {
      Column(
        modifier = Modifier.padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        content()
      }
    },
  )
}
