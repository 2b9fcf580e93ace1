/*
 * Defines the closed set of item kinds in one flat list: a connection header per environment, a
 * project card per row, and a hint row with import and reject actions. Each item exposes a key.
 */
package com.jetbrains.toolbox.ui.widget.remotedev

import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.gateway.widget.RemoteEnvironmentProjectRow
import com.jetbrains.toolbox.gateway.widget.WidgetConnectionStatus
import com.jetbrains.toolbox.platform.image.ImageResource

private sealed interface FlatItem {
    /**
     * Typed as Any and supplied by the creator, and data-class equality compares it along with the
     * other fields.
     */
    val key: Any

    data class ConnectionHeader(
        override val key: Any,
        val environmentId: String,
        val name: String,
        val secondaryInformation: String?,
        val status: WidgetConnectionStatus,
        val statusLabel: String?,
        val topMargin: Dp
    ) : FlatItem

    data class ProjectCard(override val key: Any, val row: RemoteEnvironmentProjectRow) : FlatItem

    data class HintRow(
        override val key: Any,
        val icon: ImageResource?,
        val name: String,
        val description: String,
        val onImport: () -> Unit,
        val onReject: () -> Unit
    ) : FlatItem
}
