/*
 * ConnectionConfig pairs an AppManifest with ConfirmDialogContent as one serializable Message
 * subtype.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.ConfirmDialogContent
import kotlinx.serialization.Serializable

@Serializable
data class ConnectionConfig(val connection: AppManifest, val settings: ConfirmDialogContent) : Message()
