/*
 * Reacts to settings changes by comparing the isMinimized flag of the old and new SettingsStore.
 * Only when that flag differs does it start a new session on the UsageLogger's reporter.
 */
package com.jetbrains.toolbox

internal class StateChangeHandler(val value: UsageLogger, val value2: UpdateContext) : (Pair<SettingsStore, SettingsStore>) -> kotlin.Unit {
	override fun invoke(p1: Pair<SettingsStore, SettingsStore>) { onStateChanged(p1) }
	
	fun onStateChanged(pair: Pair<SettingsStore, SettingsStore>) {
		val oldState = pair.component1()
		val newState = pair.component2()
		
		// The flag passed to beginSession is read from value2's current state, not from newState;
		// for example, a change from false to true calls
		// beginSession(value2.getState().isMinimized), while a change with equal flags does
		// nothing.
		if (oldState.isMinimized != newState.isMinimized) UsageLogger.getReporter(this.value).beginSession(this.value2.getState().isMinimized)
	}
	
	companion object {
		private val strings: String = decryptString(2, xorChars(""))
		
		private fun xorChars(arg: String): CharArray {
			var ret = arg.toCharArray()
			if (ret.size < 2) ret[0] = (ret[0].toInt() xor 81).toChar()
			
			return ret
		}
		
		@Suppress("NOTHING_TO_INLINE")
		inline private fun decryptString(key: Int, value: CharArray): String {
			for (i in 0 until value.size) value[i] = (value[i].toInt() xor key xor when (i % 7) {
				0 -> 50
				1 -> 124
				2 -> 45
				3 -> 74
				4 -> 42
				5 -> 12
				else -> 81
			}).toChar()
			return value.concatToString().intern()
		}
	}
}
