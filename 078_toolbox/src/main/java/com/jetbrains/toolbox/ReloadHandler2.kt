/*
 * Adapts a Unit event into a state refresh on the bound ToolboxUpdater. Each event triggers
 * ToolboxUpdater.callRefreshState, no matter what it carries.
 */
package com.jetbrains.toolbox

internal class ReloadHandler2(val value: ToolboxUpdater) : (kotlin.Unit) -> kotlin.Unit {
	override fun invoke(p1: kotlin.Unit) { handle(p1) }
	
	fun handle(unit: kotlin.Unit) {
		// The Unit argument carries no data, so every invocation refreshes unconditionally.
		ToolboxUpdater.callRefreshState(this.value)
	}
	
	companion object {
		private val strings: String = decryptString(76, xorChars(""))
		
		private fun xorChars(arg: String): CharArray {
			var ret = arg.toCharArray()
			if (ret.size < 2) ret[0] = (ret[0].toInt() xor 114).toChar()
			
			return ret
		}
		
		@Suppress("NOTHING_TO_INLINE")
		inline private fun decryptString(key: Int, value: CharArray): String {
			for (i in 0 until value.size) value[i] = (value[i].toInt() xor key xor when (i % 7) {
				0 -> 35
				1 -> 52
				2 -> 43
				3 -> 107
				4 -> 2
				5 -> 38
				else -> 114
			}).toChar()
			return value.concatToString().intern()
		}
	}
}
