/*
 * A suspend callback that fetches the manual-authentication URL from the account provider and
 * returns it unchanged.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import kotlinx.coroutines.CoroutineScope

private class TroubleshootingManualUrlRequest(
  private val jba: JetBrainsAccountProvider
) : suspend (CoroutineScope) -> String {
  public override suspend fun invoke(scope: CoroutineScope): String {
    val manualAuthUrl: String = jba.getManualAuthUrl()

    val it: String = manualAuthUrl
    return it
  }
}
