/*
 * Wraps removal of one listener entry as a callback: invoking it takes the registry's write lock,
 * removes the entry keyed by value from the registry's listener map, and then runs value3 with the
 * invoked argument if something was removed. The read holds the calling thread already has are
 * dropped and regained around the write section, so the callback can be invoked from code that is
 * holding a read lock.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantReadWriteLock

internal class CacheEntryRemover(val value: Int, val value2: LockedCache, val value3: (Any) -> kotlin.Unit) : (Any) -> kotlin.Unit {
	override fun invoke(p1: Any) { removeEntryLocked(p1) }
	
	fun removeEntryLocked(obj: Any) {
		val lock: ReentrantReadWriteLock = ListenerRegistry.getLock(value2.getRegistry())
		val readLock = lock.readLock()
		// Read holds are released so the write lock can be taken, and restored afterwards
		val currentReadHolds = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
		repeat(currentReadHolds) {
			readLock.unlock()
		}
		val writeLock = lock.writeLock()
		writeLock.lock()
		val removed: Boolean
		try {
			// The removal counts only if the map returned a non-null previous value, so an absent
			// key leaves removed false and skips the callback.
			removed = ListenerRegistry.getListeners(value2.getRegistry()).remove(value) != null
		} catch (x: Throwable) {
			// On failure the read holds are regained before the write lock is released, so the
			// caller gets back the lock state it had before the exception is rethrown.
			repeat(currentReadHolds) {
				readLock.lock()
			}
			writeLock.unlock()
			throw x
		}
		// Taking the read holds while still holding the write lock is a permitted downgrade, so no
		// other writer can get in between.
		repeat(currentReadHolds) {
			readLock.lock()
		}
		writeLock.unlock()
		
		// The callback runs after every lock step is done and receives the same object passed to
		// invoke.
		if (removed) value3(obj)
	}
	
	companion object {
		private val strings: String = decryptString(45, xorChars(""))
		
		private fun xorChars(arg: String): CharArray {
			var ret = arg.toCharArray()
			if (ret.size < 2) ret[0] = (ret[0].toInt() xor 54).toChar()
			
			return ret
		}
		
		@Suppress("NOTHING_TO_INLINE")
		inline private fun decryptString(key: Int, value: CharArray): String {
			for (i in 0 until value.size) value[i] = (value[i].toInt() xor key xor when (i % 7) {
				0 -> 93
				1 -> 119
				2 -> 41
				3 -> 20
				4 -> 56
				5 -> 32
				else -> 54
			}).toChar()
			return value.concatToString().intern()
		}
	}
}
