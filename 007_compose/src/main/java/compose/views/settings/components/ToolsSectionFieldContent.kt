/*
 * Renders the Tools settings field as a composable with an AnimatedVisibilityScope receiver.
 * Horizontal paddings come from defaultFieldPaddings resolved for the stored layout direction,
 * while top and bottom are fixed unit amounts. The details part is a ToolsSectionFieldDetails
 * built from the same i18n, disk usage state, statistics manager and navigator that the
 * constructor received.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings as defaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.Navigator
import org.jetbrains.crystal.geometry.unit
import org.xnap.commons.i18n.I18n

internal class ToolsSectionFieldContent(
  private val layoutDirection: LayoutDirection,
  private val i18n: I18n,
  private val diskUsage: State<DiskUsage>,
  private val statisticsManager: StatisticsManager,
  private val navigator: Navigator
) : @Composable
AnimatedVisibilityScope.() -> Unit {
  @Composable
  override fun invoke(scope: AnimatedVisibilityScope) {
    // Start and end paddings are resolved for the layout direction, so in a right-to-left layout
    // the start padding lands on the right edge.
    Field(
      paddings = PaddingValues(
        start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
        top = 1.unit,
        end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
        bottom = 0.5.unit,
      ),
      details = ToolsSectionFieldDetails(
        i18n = i18n,
        usage = diskUsage,
        statisticsManager = statisticsManager,
        navigator = navigator
      )
    )
  }
}
