/*
 * Callback for when the window is hidden: it logs a message, records a deactivation statistics
 * event, then tells the UI API that the window is no longer shown.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.StatisticsManagerImpl
import org.tinylog.kotlin.Logger
import unnamed.UIApiConnector

internal class WindowHiddenAction(
	private val statisticsManager: StatisticsManagerImpl,
	private val uiApi: UIApiConnector,
) : () -> Unit {

	override fun invoke() {
		Logger.info(logMessage)
		statisticsManager.event_deactivateToolboxWindow()
		uiApi.setWindowShown(false)
	}

	private companion object {
		val logMessage = decode(31, toChars(""))

		// Strings are kept encoded and decoded when the class is loaded.
		private fun toChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x4a).toChar()
			}
			return chars
		}

		/**
		 * Each character is XORed with the key combined with a mask picked by index modulo 7, so
		 * the mask sequence repeats every seven characters; the result is interned.
		 */
		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 113
					1 -> 37
					2 -> 99
					3 -> 75
					4 -> 30
					5 -> 87
					else -> 74
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}

}
