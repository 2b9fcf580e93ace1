package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** A large item: header row (with the right section), sub-header and footer links below; a null padding takes the item default. */
@Composable
fun Card(
  headerContent: @Composable RowScope.() -> Unit,
  subHeaderContent: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues? = null,
  icon: @Composable ((Dp) -> Unit)? = null,
  rightSection: @Composable (RowScope.() -> Unit)? = null,
  footerLinks: (@Composable () -> Unit)? = null,
) = Item(
  size = ItemSize.L,
  title = headerContent,
  modifier = modifier,
  contentPadding = contentPadding ?: DefaultItemContentPadding,
  icon = icon,
  action = rightSection,
  description = {
    subHeaderContent()
    footerLinks?.invoke()
  },
)
