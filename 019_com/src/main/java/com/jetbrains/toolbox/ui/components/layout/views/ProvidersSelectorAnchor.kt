/*
 * Supplies the anchor content of a provider selector, drawn inside a row. With no provider
 * selected it shows the recents menu item. Otherwise it shows the selected provider's list item,
 * using the icon-badge update notification.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState

internal class ProvidersSelectorAnchor(
    private val selectedProvider: ProviderSelectorViewState?,
    private val anyProviderUpdateAvailable: Boolean
) : Function3<RowScope, Composer, Int, Unit> {
    @Composable
    override operator fun invoke(
        selectAnchorScope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // The local copy lets the null check below narrow it to non-null for the list item call.
        val selectedProvider = this.selectedProvider
        if (selectedProvider == null) {
            RecentsMenuItem(composer, 0);
        } else {
            // Passes the flag for whether any provider has an update, not a flag for the selected
            // one alone.
            ProvidersListItem(
                selectedProvider,
                ProviderUpdateNotification.IconBadge,
                null,
                anyProviderUpdateAvailable,
                composer,
                48,
                4
            );
        }
    }
}
