/*
 * Writes an edited proxy username into the nested auth settings, copying each level so all other
 * settings fields keep their current values.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.update

internal class ProxyUserChangeLambda(
    private val settingsManager: SettingsManager,
) : Function1<String, Unit> {
  override fun invoke(username: String) {
    settingsManager.settings.update { selfSettings ->
      selfSettings.copy(
          proxy = selfSettings.proxy.copy(
              auth = selfSettings.proxy.auth.copy(
                  username = username
              )
          )
      )
    }
  }
}
