/*
 * Wraps the leftover-directories row in a form Field whose padding is resolved for the given
 * layout direction. It passes the translator, statistics manager, navigator and disk-usage state
 * on to a LeftoverDirectoriesRow that is built inside that field's content.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.Navigator
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.geometry.unit

class LeftoverDirectoriesField(
  private val layoutDirection: LayoutDirection,
  private val i18n: I18n,
  private val statisticsManager: StatisticsManager,
  private val navigator: Navigator,
  private val humanizedDiskUsage: State<String>
) {
  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) {
    // Start and end insets come from DefaultFieldPaddings resolved against layoutDirection, so
    // they swap sides in right-to-left layouts; the top inset is one unit and the bottom inset is
    // half a unit.
    Field(
      padding = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
        top = 1.unit,
        end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
        bottom = 0.5.unit,
      )
    ) {
      LeftoverDirectoriesRow(i18n, statisticsManager, navigator, humanizedDiskUsage).invoke(this)
    }
  }
}
