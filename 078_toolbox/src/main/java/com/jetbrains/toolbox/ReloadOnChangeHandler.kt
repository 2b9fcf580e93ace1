/*
 * Listens for settings changes delivered as an old/new pair of SettingsStore. It refreshes the
 * bound ToolboxUpdater on every change without inspecting either side.
 */
package com.jetbrains.toolbox

internal class ReloadOnChangeHandler(val value: ToolboxUpdater) : (Pair<SettingsStore, SettingsStore>) -> kotlin.Unit {
	override fun invoke(p1: Pair<SettingsStore, SettingsStore>) { handle(p1) }
	
	fun handle(pair: Pair<SettingsStore, SettingsStore>) {
		// The pair is ignored, so a change that leaves every field equal still causes a refresh.
		ToolboxUpdater.callRefreshState(this.value)
	}
	
	companion object {
		private val strings: String = decryptString(99, xorChars(""))
		
		private fun xorChars(arg: String): CharArray {
			var ret = arg.toCharArray()
			if (ret.size < 2) ret[0] = (ret[0].toInt() xor 82).toChar()
			
			return ret
		}
		
		@Suppress("NOTHING_TO_INLINE")
		inline private fun decryptString(key: Int, value: CharArray): String {
			for (i in 0 until value.size) value[i] = (value[i].toInt() xor key xor when (i % 7) {
				0 -> 111
				1 -> 26
				2 -> 78
				3 -> 7
				4 -> 30
				5 -> 92
				else -> 82
			}).toChar()
			return value.concatToString().intern()
		}
	}
}
