/*
 * Asks the OS integration manager to open the fixed page URL held in the companion object.
 */
package views

import com.jetbrains.toolbox.OSIntegrationManager

internal class OpenUriAction(private val uriHandler: OSIntegrationManager) {
    suspend operator fun invoke() {
        uriHandler.openUrl(pageUrl)
    }

    companion object {
        private val pageUrl = ""
    }
}
