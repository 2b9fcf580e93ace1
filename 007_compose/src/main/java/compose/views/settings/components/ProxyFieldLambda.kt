/*
 * Wraps the proxy host and port inputs in a form Field, passing the Field content's receiver on as
 * the row scope the inputs lay out in.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.ui.components.form.Field
import org.xnap.commons.i18n.I18n

internal class ProxyFieldLambda(
    private val i18n: I18n,
    private val settingsManager: SettingsManager,
    private val settings: State<SelfSettings>,
) {
  @Composable
  fun invoke(
    scope: AnimatedVisibilityScope,
  ) {
    // A new ProxyFieldInputsLambda is built on each composition; it holds only its three
    // constructor arguments, so nothing is lost between recompositions.
    Field {
      ProxyFieldInputsLambda(i18n, settingsManager, settings).invoke(this)
    }
  }
}
