package com.jetbrains.toolbox

internal class FlagApplier(
  private val flag: Boolean
) : (ConfigStore) -> Unit {
	override fun invoke(configStore: ConfigStore) {
		configStore.setTelemetry(flag)
	}
}
