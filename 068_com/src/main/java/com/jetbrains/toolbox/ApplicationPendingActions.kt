/*
 * Tracks long-running actions by a string key so that each key has at most one pending action, and
 * lets a caller stop new actions from starting. Each subscribe overload builds a key and calls
 * startTask. Under myPendingLock, startTask returns null if the global lock is held or the key is
 * already pending. Otherwise it records the progress, emits it on pendingProgress, and launches a
 * watcher that removes the key and emits again once the progress finishes. Log texts come from
 * string tables built in the two static initialisers.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class ApplicationPendingActions(private val progressManager: ProgressManager,
								override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + loggingCoroutineExceptionHandler) : CoroutineScope {
	/**
	 * Receives each accepted progress twice: once when it is registered and once after it
	 * finishes. With no replay or buffer, the emit in startTask waits for current subscribers
	 * while myPendingLock is held.
	 */
	private val myPendingProgress = MutableSharedFlow<ActionProgress>()

	val pendingProgress = myPendingProgress.asSharedFlow()

	private val myGlobalLock = Mutex()
	private val myPendingLock = Mutex()

	/**
	 * An entry lives from the moment startTask accepts it until its progress finishes.
	 */
	private val myPending = mutableMapOf<String, ActionProgress>()

	/**
	 * Waits for all running actions to finish and acquire a lock so no further actions are sent
	 */
	suspend fun waitNoPendingActionsAndLockAll(block: suspend () -> Unit) {
		// While this lock is held, startTask refuses new work, so the map can only shrink during
		// the poll. The block therefore runs with nothing pending and nothing able to start.
		myGlobalLock.withLock {
			while (myPending.isNotEmpty()) {
				// Polls once a second, since entries are removed by the separate completion
				// coroutines rather than by a signal here.
				delay(1000)
			}
			block()
		}
	}


	/**
	 * Returns the pending progress for the item's application type and channel, or null when none
	 * is pending.
	 */
	fun isUnderProgress(item: LocalFeedItem): ActionProgress? {
		return myPending[key(item)]
	}

	suspend fun subscribeUpdateAll(progress: ActionProgress): ActionProgress? {
		// Uses one fixed key, so only one update-all action can be pending at a time.
		return startTask(strings[2], progress)
	}


	suspend fun subscribe(
		item: LocalFeedItem,
		message: String,
		type: ActionProgress.ProgressType,
		cancelable: Boolean = true
	): ActionProgress? {
		val task = item.installDir
		Logger.debug(strings[1] + message + strings[3] + task)
		val createdProgress = progressManager.createProgress(message, type, cancelable)
		// If the action was refused, the progress created just above is closed, because nothing
		// will track it.
		return subscribe(item, createdProgress).also { if (it == null) createdProgress.close() }
	}

	suspend fun subscribe(item: LocalFeedItem, progress: ActionProgress): ActionProgress? {
		return startTask(key(item), progress)
	}

	suspend fun subscribe(item: InstallItem, channel: LocalChannel, progress: ActionProgress): ActionProgress? {
		return startTask(key(item, channel), progress)
	}

	private fun key(item: LocalFeedItem): String {
		// Joins application type and channel id with fixed separators, so the same type in two
		// channels gets two keys.
		return strings[0] + item.feedItem.applicationType + strings[7] + item.channelId
	}

	private fun key(item: InstallItem, channel: LocalChannel): String {
		return strings[9] + item.remoteItem.applicationType + strings[8] + channel.channelId
	}

	private suspend fun startTask(
		taskId: String, progress: ActionProgress
	): ActionProgress? {
		return myPendingLock.withLock {
			// A held global lock means waitNoPendingActionsAndLockAll is polling or running its
			// block.
			if (myGlobalLock.isLocked) {
				Logger.warn(strings[13])
				return@withLock null
			}

			val similarAction = myPending[taskId]
			// On a duplicate key the running progress stays, and the new one is neither stored nor
			// emitted.
			if (myPending.containsKey(taskId)) {
				val runningTitle = similarAction?.state?.value?.title
				val requestedNewTitle = progress.state.value.title
				Logger.warn(
					strings[5] + taskId + strings[14] + runningTitle + strings[10] + requestedNewTitle + ""
				)
				return@withLock null
			}

			// Runs as a child of this scope's SupervisorJob, so a failure in one watcher does not
			// cancel the others.
			launch {
				progress.awaitFinish()
				Logger.debug(StartTaskStrings.strings[0] + taskId)
				myPending.remove(taskId)
				myPendingProgress.emit(progress)
			}

			myPending[taskId] = progress
			myPendingProgress.emit(progress)
			// Hands back the same object it received, so a non-null result means the action was
			// accepted.
			progress
		}
	}

	private object StartTaskStrings {
		val strings: Array<String>

		// Decodes the string table used by the task completion handler
		init {
			val decoded = Array(2) { "" }
			var count = 0
			val source = ""
			val length = "".length
			var chunkLength = 14
			var index = -1
			// Each pass decodes one chunk. The character just after a chunk gives the next chunk's
			// length, and the loop stops once the index reaches the end.
			while (true) {
				index++
				decoded[count++] = decodeString(13, prepareChars(source.substring(index, index + chunkLength)))
				index += chunkLength
				if (index >= length) {
					break
				}
				chunkLength = source[index].code
			}
			strings = decoded
		}

		private fun prepareChars(s: String): CharArray {
			val charArray = s.toCharArray()
			// A one-character chunk gets an extra XOR before the positional pass.
			if (charArray.size < 2) {
				charArray[0] = (charArray[0].code xor 0x41).toChar()
			}
			return charArray
		}

		private fun decodeString(i: Int, cs: CharArray): String {
			for (k in cs.indices) {
				val i2 = when (k % 7) {
					0 -> 4
					1 -> 121
					2 -> 4
					3 -> 67
					4 -> 59
					5 -> 124
					else -> 65
				}
				// Each character is XORed with the given key combined with a value chosen by its
				// position modulo seven.
				cs[k] = cs[k].code.xor(i xor i2).toChar()
			}
			return String(cs).intern()
		}
	}

	companion object {

		private val strings: Array<String>

		// Decodes the string table used by this class from two encoded sources
		init {
			val decoded = Array(16) { "" }
			var count = 0
			var source = ""
			var length = "".length
			var chunkLength = 6
			var index = -1
			// Follows the same chunk scheme. When the first source runs out, it switches to a
			// second source with another key and keeps filling the same array.
			outer@ while (true) {
				var key = 126
				index++
				var chunk = source.substring(index, index + chunkLength)
				var secondSource = false
				while (true) {
					decoded[count++] = decodeString(key, prepareChars(chunk))
					index += chunkLength
					if (secondSource) {
						if (index < length) {
							chunkLength = source[index].code
						} else {
							break@outer
						}
					} else {
						if (index < length) {
							chunkLength = source[index].code
							continue@outer
						}
						source = ""
						length = "".length
						chunkLength = 2
						index = -1
					}
					key = 89
					index++
					chunk = source.substring(index, index + chunkLength)
					secondSource = true
				}
			}
			strings = decoded
		}

		private fun prepareChars(s: String): CharArray {
			val charArray = s.toCharArray()
			if (charArray.size < 2) {
				charArray[0] = (charArray[0].code xor 56).toChar()
			}
			return charArray
		}

		private fun decodeString(i: Int, cs: CharArray): String {
			for (k in cs.indices) {
				val i2 = when (k % 7) {
					0 -> 88
					1 -> 7
					2 -> 85
					3 -> 60
					4 -> 13
					5 -> 34
					else -> 56
				}
				cs[k] = cs[k].code.xor(i xor i2).toChar()
			}
			return String(cs).intern()
		}
	}


}
