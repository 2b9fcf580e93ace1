/*
 * A function object that sets the update filter's quality to the chosen value, replacing the
 * filter with a copy so its other fields keep their values.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.settings.SelfSettings

internal class UpdateQualityFilter(
  private val selectedQuality: ApplicationQuality,
) : (SelfSettings) -> Unit {
  override fun invoke(settings: SelfSettings) {
    settings.update.filter = settings.update.filter.copy(quality = selectedQuality)
  }
}
