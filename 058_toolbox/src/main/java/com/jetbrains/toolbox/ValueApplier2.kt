/*
 * When invoked, passes the stored string to the config store as the download directory.
 */
package com.jetbrains.toolbox

internal class ValueApplier2(
  private val value: String
) : (ConfigStore) -> Unit {
	override fun invoke(configStore: ConfigStore) {
		configStore.setDownloadDir(value)
	}
}
