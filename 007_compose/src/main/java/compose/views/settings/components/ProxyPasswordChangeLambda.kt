/*
 * Handles proxy password edits by storing the text in a local MutableState and writing it into the
 * nested auth settings.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.update

internal class ProxyPasswordChangeLambda(
    private val settingsManager: SettingsManager,
    private val savedPassword: MutableState<String>,
) : Function1<String, Unit> {
  override fun invoke(password: String) {
    savedPassword.value = password
    // update reruns its lambda if the flow changed concurrently, so the copy chain must stay free
    // of side effects. It keeps every other proxy and auth field as it was.
    settingsManager.settings.update { selfSettings ->
      selfSettings.copy(
          proxy = selfSettings.proxy.copy(
              auth = selfSettings.proxy.auth.copy(
                  password = password
              )
          )
      )
    }
  }
}
