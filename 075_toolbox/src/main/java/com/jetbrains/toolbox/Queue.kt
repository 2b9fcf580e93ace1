/*
 * Keeps callbacks in a LinkedHashMap keyed by int ids, so dispatch visits them in insertion order,
 * and exposes them through flow, a LockedCallbackRegistry built over this queue. dispatch holds
 * the read lock for the whole pass, so any code taking the write lock waits until every callback
 * returns.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import org.tinylog.a.W7

class Queue<T> {
	private val listeners = linkedMapOf<Int, (T) -> Unit>()
	// Key handed to the next registered listener.
	private var nextListenerId = 0
	private val lock = ReentrantReadWriteLock()
	val flow: ReadOnlyQueue<T> = LockedCallbackRegistry(this)

	fun dispatch(value: T) {
		lock.read {
			listeners.forEach {
				// A throwing callback is logged and skipped, so later callbacks still run and
				// dispatch itself never throws from a listener.
				try {
					it.value(value)
				} catch (t: Throwable) {
					W7.i.d(t, messages[0] + t.message)
				}
			}
		}
	}

	companion object {
		// Decodes a length-prefixed, XOR-obfuscated string table.
		private val messages: Array<String> = run {
			val blob = ""
			val result = arrayOfNulls<String>(2)
			var count = 0
			var length = 23
			var pos = -1
			while (true) {
				pos++
				result[count++] = decrypt(126, xorChars(blob.substring(pos, pos + length)))
				pos += length
				if (pos >= blob.length) break
				length = blob[pos].code
			}
			@Suppress("UNCHECKED_CAST")
			result as Array<String>
		}

		/**
		 * Same scheme as the decoder in Config, with its own seven masks.
		 */
		private fun decrypt(xor: Int, data: CharArray): String {
			val out = StringBuilder(data.size)
			for (i in data.indices) {
				val mask = when (i % 7) {
					0 -> 66
					1 -> 126
					2 -> 54
					3 -> 127
					4 -> 26
					5 -> 65
					else -> 109
				}
				val value = data[i].code xor (xor xor mask)
				out.append(value.toChar())
			}
			return out.toString().intern()
		}

		private fun xorChars(s: String) = s.toCharArray().let {
			if (it.size < 2) {
				it[0] = (it[0].code xor 0x6d).toChar()
				it
			} else {
				it
			}
		}
	}
}
