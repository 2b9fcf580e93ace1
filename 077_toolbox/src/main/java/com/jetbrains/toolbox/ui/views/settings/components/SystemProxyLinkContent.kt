/*
 * Shows a single translated link button that asks osIntegration to open the system proxy settings
 * when clicked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.integration.OSIntegrationManager
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.LinkButton

internal class SystemProxyLinkContent(private val i18n: I18n,
                                     private val osIntegration: OSIntegrationManager) : @Composable RowScope.() -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        with(rowScope) {
            // The label is translated through i18n each time this content is composed.
            val configureProxyButton = i18n.tr("Configure system proxy settings…")
            LinkButton(configureProxyButton, {
                // This class only forwards the click. What opens on each platform is decided by
                // OSIntegrationManager.
                osIntegration.openSystemProxySettings()
            })
        }
    }
}
