/*
 * On each Unit event, posts a new ItemUpdateTask to TaskScheduler. The handler passes itself to
 * the task, which gives the task a path to the bound ToolboxUpdater.
 */
package com.jetbrains.toolbox

internal class ScheduleHandler(val value: ToolboxUpdater) : (kotlin.Unit) -> kotlin.Unit {
	override fun invoke(p1: kotlin.Unit) { postTask(p1) }
	
	fun postTask(unit: kotlin.Unit) {
		// A fresh task is created on every call, so repeated events schedule repeated tasks.
		TaskScheduler.schedule(ItemUpdateTask(this))
	}
	
	companion object {
		private val strings: String = decryptString(62, xorChars(""))
		
		private fun xorChars(arg: String): CharArray {
			var ret = arg.toCharArray()
			if (ret.size < 2) ret[0] = (ret[0].toInt() xor 79).toChar()
			
			return ret
		}
		
		@Suppress("NOTHING_TO_INLINE")
		inline private fun decryptString(key: Int, value: CharArray): String {
			for (i in 0 until value.size) value[i] = (value[i].toInt() xor key xor when (i % 7) {
				0 -> 77
				1 -> 75
				2 -> 111
				3 -> 53
				4 -> 53
				5 -> 27
				else -> 79
			}).toChar()
			return value.concatToString().intern()
		}
	}
}
