/*
 * Holds two composable lambdas that are created once and reused: one renders LoadingPlugins as a
 * lazy-grid item, and the other shows a translated "Loading…" label inside a row.
 */
package com.jetbrains.toolbox.ui.views.wide.plugins

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.SecondaryText

object ComposableSingletonsPluginsPageKt {
  internal val loadingPluginsItem: (@Composable LazyGridItemScope.() -> Unit) = @Composable {
    LoadingPlugins()
  }

  internal val loadingLabel: (@Composable RowScope.() -> Unit) = @Composable {
    SecondaryText(LocalI18n.current.tr("Loading…"))
  }
}
