/*
 * Places the proxy label inside a LabelEntry, whose content receiver serves as the row scope
 * ProxyLabelLambda expects.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import compose.components.form.LabelEntry
import org.xnap.commons.i18n.I18n

internal class ProxyLabelEntryLambda(
    private val i18n: I18n,
) {
  @Composable
  fun invoke() {
    LabelEntry {
      ProxyLabelLambda(i18n).invoke(this)
    }
  }
}
