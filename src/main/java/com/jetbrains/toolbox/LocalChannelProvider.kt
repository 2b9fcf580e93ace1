/*
 * Gives a local channel for a directory and IDs, and reports whether it is installing.
 */
package com.jetbrains.toolbox

import java.io.File

interface LocalChannelProvider {
	fun getChannel(
		dir: File,
		applicationId: String,
		channelId: String,
		detected: Boolean
	): LocalChannel

	fun isInstalling(channel: LocalChannel): Boolean
}
