/*
 * Read-only view of a registered item: its name and its RemoteConfig.
 */
package com.jetbrains.toolbox.server

import com.jetbrains.toolbox.serialization.RemoteConfig

interface ItemHandle {
	fun getName(): String
	fun getInfo(): RemoteConfig
}
