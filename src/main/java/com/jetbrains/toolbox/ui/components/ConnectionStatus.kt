/*
 * Defines a closed set of singleton connection states, each pairing a foreground and a background
 * theme color with a localized label. The `icon` getter maps each state to an environment icon,
 * and `isActive` tells the UI to show only that icon for the two active states. States created
 * elsewhere by subclassing this open class fall through to a lookup by `iconId`, and get `NoIcon`
 * when no icon id matches or `iconId` is null.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import org.jetbrains.crystal.ThemeColor

/**
 * Each state passes a matching pair of color constants; `iconId` is only read for instances that
 * are none of the singletons below.
 */
open class ConnectionStatus(
    val color: ThemeColor,
    val background: ThemeColor,
    val text: LocalizableString,
    val iconId: String? = null
) {
    // The icon of each status (as 010's ConnectionStatusIcon draws them); another status shows the icon its iconId names.
    val icon: EnvironmentStateIcons
        get() = when (this) {
            // NoAgent gets the Active icon but not Active's colors, and `isActive` stays false for
            // it, so its label is still shown.
            Active, Connected, NoAgent -> EnvironmentStateIcons.Active
            Error, Unreachable, Unhealthy, Deleted, Failed, FailedToStart, Inactive -> EnvironmentStateIcons.Error
            Hibernated -> EnvironmentStateIcons.Hibernated
            // Disconnected uses the same colors as Inactive but shows the Offline icon, while
            // Inactive shows the Error icon.
            Disconnected -> EnvironmentStateIcons.Offline
            Restarting, Initializing, Connecting, Activating, Hibernating, Deleting, Created -> EnvironmentStateIcons.Connecting
            else -> EnvironmentStateIcons.entries.firstOrNull { it.id == iconId } ?: EnvironmentStateIcons.NoIcon
        }

    // An active status shows its icon alone (the label fades out).
    val isActive: Boolean
        get() = this == Active || this == Connected

    /**
     * Data objects are single instances, so the `when` in `icon` and the `==` checks in `isActive`
     * match them by identity.
     */
    data object Active : ConnectionStatus(CONNECTION_ACTIVE_COLOR, CONNECTION_ACTIVE_BACKGROUND, trl("Active"))
    data object Connected : ConnectionStatus(CONNECTION_ACTIVE_COLOR, CONNECTION_ACTIVE_BACKGROUND, trl("Connected"))
    data object Connecting : ConnectionStatus(CONNECTION_INITIALIZING_COLOR,
        CONNECTION_INITIALIZING_BACKGROUND, trl("Connecting"))

    data object Created : ConnectionStatus(CONNECTION_CREATED_COLOR, CONNECTION_CREATED_BACKGROUND, trl("Created"))
    data object Disconnected : ConnectionStatus(CONNECTION_INACTIVE_COLOR, CONNECTION_INACTIVE_BACKGROUND, trl("Disconnected"))
    data object Deleted : ConnectionStatus(CONNECTION_DELETED_COLOR, CONNECTION_DELETED_BACKGROUND, trl("Deleted"))
    data object Deleting : ConnectionStatus(CONNECTION_DELETING_COLOR, CONNECTION_DELETING_BACKGROUND, trl("Deleting"))
    data object Error : ConnectionStatus(CONNECTION_ERROR_COLOR, CONNECTION_ERROR_BACKGROUND, trl("Error"))
    data object Failed : ConnectionStatus(CONNECTION_FAILED_COLOR, CONNECTION_FAILED_BACKGROUND, trl("Failed"))
    data object FailedToStart :
        ConnectionStatus(CONNECTION_FAILED_TO_START_COLOR, CONNECTION_FAILED_TO_START_BACKGROUND, trl("Failed to start"))
    data object Hibernated :
        ConnectionStatus(CONNECTION_HIBERNATED_COLOR, CONNECTION_HIBERNATED_BACKGROUND, trl("Hibernated"))

    data object Hibernating :
        ConnectionStatus(CONNECTION_HIBERNATING_COLOR, CONNECTION_HIBERNATING_BACKGROUND, trl("Hibernating"))

    data object Inactive :
        ConnectionStatus(CONNECTION_INACTIVE_COLOR, CONNECTION_INACTIVE_BACKGROUND, trl("Inactive"))

    data object Initializing :
        ConnectionStatus(CONNECTION_INITIALIZING_COLOR, CONNECTION_INITIALIZING_BACKGROUND, trl("Initializing"))

    /**
     * NoAgent and Unreachable use Error's colors, so only their label tells them apart from Error.
     */
    data object NoAgent : ConnectionStatus(CONNECTION_ERROR_COLOR, CONNECTION_ERROR_BACKGROUND, trl("No agent"))
    data object Restarting : ConnectionStatus(CONNECTION_RESTARTING_COLOR, CONNECTION_RESTARTING_BACKGROUND, trl("Restarting"))
    data object Unhealthy : ConnectionStatus(CONNECTION_UNHEALTHY_COLOR, CONNECTION_UNHEALTHY_BACKGROUND, trl("Unhealthy"))
    data object Unreachable : ConnectionStatus(CONNECTION_ERROR_COLOR, CONNECTION_ERROR_BACKGROUND, trl("Unreachable"))
    data object Activating : ConnectionStatus(CONNECTION_ACTIVATING_COLOR, CONNECTION_ACTIVATING_BACKGROUND, trl("Activating"))
}
