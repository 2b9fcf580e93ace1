/*
 * Renders one provider entry in a list as a composable lambda object built from three captured
 * values. When an update is available and the notification style is an icon badge, the provider's
 * badge content is wrapped in a notification badge anchored at the top-end corner. Otherwise only
 * the provider icon is drawn, with no badge.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

internal class ProvidersListItemContent(
    private val updateAvailable: Boolean,
    private val updateNotificationType: ProviderUpdateNotification,
    private val provider: ProviderSelectorViewState
) : Function2<Composer, Int, Unit> {
    @Composable
    override operator fun invoke(composer: Composer, changed: Int) {
        val badge = Badge.Notification
        val alignment = BadgeAlignment.TopEnd
        // Both conditions must hold, so an available update with any other notification type falls
        // through to the plain icon.
        if (updateAvailable && updateNotificationType == ProviderUpdateNotification.IconBadge) {
            WithBadge(
                badge,
                null,
                DefaultBadgeSize,
                0.0f,
                alignment,
                null,
                ProvidersListItemBadgeContent(provider),
                composer,
                1597830,
                42)
        } else {
            ProvidersListItemIcon(provider, 0.0f, composer, 0, 2)
        }
    }
}
