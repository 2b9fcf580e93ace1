/*
 * Holds a list reference guarded by a ReentrantLock, so the setter, getter and clear all take the
 * same lock.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.b.sU

class GuardedList<T> {
	private var items: List<T> = sU.a()
	private val lock = ReentrantLock()

	var getItems: List<T>
		set(value) {
			val guard: Lock = lock
			guard.lock()
			try {
				items = value
			} finally {
				guard.unlock()
			}
		}
		get() {
			val guard: Lock = lock
			guard.lock()
			try {
				// Reads under the lock and returns sU.h applied to the held list.
				return sU.h(items)
			} finally {
				guard.unlock()
			}
		}

	fun clear() {
		val guard: Lock = lock
		guard.lock()
		try {
			items = sU.a()
		} finally {
			guard.unlock()
		}
	}
}
