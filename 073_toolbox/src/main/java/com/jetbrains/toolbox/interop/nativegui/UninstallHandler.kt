/*
 * Packs the manifest and the confirmation dialog content into a ConnectionConfig and sends it on
 * the host's uninstall channel.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ConnectionConfig
import com.jetbrains.toolbox.EventChannels
import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.ConfirmDialogContent

suspend fun invoke(host: EventChannels, item: AppManifest, uninstallFeedback: ConfirmDialogContent) {
    host.uninstallChannel.send(ConnectionConfig(item, uninstallFeedback))
}
