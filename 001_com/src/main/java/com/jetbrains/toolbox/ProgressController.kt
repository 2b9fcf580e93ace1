/*
 * Wraps a TaskState so callers can read its title, status text and flags, and calls
 * BackgroundTaskManager.publishState after each progress, title or description change. Two
 * HandlerRegistry channels carry events: the primary one fires after the indeterminate display is
 * set, and the secondary one fires after the task is removed from the manager. Progress is kept as
 * model.counter, an atomic, and model.deadline, and addSteps stops the counter from passing the
 * deadline. The status text and log prefixes come from a string table that the companion builds
 * once.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class ProgressController(
    private val model: TaskState,
    private val ticker: BackgroundTaskManager
) {
    /**
     * Emitted only by showIndeterminate; the secondary channel is emitted only by awaitCompletion.
     */
    private val primaryChannel = HandlerRegistry<Unit>()
    private val secondaryChannel = HandlerRegistry<Unit>()

    fun getTitle(): String {
        return model.id
    }

    fun getPrimaryFlow(): Subscribable<Unit> {
        return this.primaryChannel.getEmitter()
    }

    fun getSecondaryFlow(): Subscribable<Unit> {
        return this.secondaryChannel.getEmitter()
    }

    fun getStatusText(): String {
        return model.origin.value
    }

    fun isRunning(): Boolean {
        return model.isActive
    }

    fun isShowing(): Boolean {
        return model.cancelled.get()
    }

    /**
     * Keeps only the digit characters of the id, so "task-42a7" gives "427".
     */
    fun extractDigits(): String {
        return model.id.filter(Character::isDigit)
    }

    /**
     * Swaps the title for a translated table entry and sets the cancelled flag that isShowing
     * reports, then emits on the primary channel without calling publishState.
     */
    suspend fun showIndeterminate() {
        val i18n = getI18n()
        val prefix = i18n.tr(strings[2])
        model.origin = KeyValuePair(prefix)
        model.cancelled.set(true)
        emitUnit(primaryChannel)
    }

    /**
     * Zeroes counter and deadline so the next display starts from empty progress.
     */
    suspend fun hide() {
        model.handler = ProgressMode.HIDDEN
        model.counter.set(0L)
        model.deadline = 0L
        ticker.publishState()
    }

    /**
     * The cancelable argument is stored in isActive, which isRunning returns.
     */
    suspend fun showProgress(type: ProgressMode, deadline: Long, title: KeyValuePair, cancelable: Boolean = true) {
        Logger.info("${strings[4]}$title")
        model.handler = type
        model.counter.set(0L)
        model.deadline = deadline
        model.origin = title
        model.isActive = cancelable
        ticker.publishState()
    }

    /**
     * Leaves mode, counter and deadline as they are.
     */
    suspend fun showTitled(title: KeyValuePair, cancelable: Boolean = true) {
        Logger.info("${strings[3]}$title")
        model.origin = title
        model.isActive = cancelable
        ticker.publishState()
    }

    suspend fun advance(steps: Int) {
        advanceBy(steps.toLong())
    }

    suspend fun advanceBy(steps: Long) {
        // Zero or negative values are ignored and nothing is published.
        if (steps > 0L) {
            model.deadline = steps
            ticker.publishState()
        }
    }

    suspend fun addSteps(steps: Long) {
        if (steps > 0L) {
            val newCounter = model.counter.addAndGet(steps)
            // Example: deadline 10, counter 8, addSteps(5) gives 13, which is above 10, so the
            // counter is set back to 10.
            if (newCounter > model.deadline) {
                model.counter.set(model.deadline)
            }
            ticker.publishState()
        }
    }

    suspend fun setDescription(description: String) {
        model.path = description
        ticker.publishState()
    }

    suspend fun awaitCompletion() {
        // Removal comes first, so secondary-flow listeners run after the task has left the
        // manager.
        ticker.removeTask(model)
        emitUnit(secondaryChannel)
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            // The unchecked cast at the end relies on the sources filling all nine slots.
            val table = arrayOfNulls<String>(9)
            var count = 0
            // Each packed source stores the length of every entry but the first as a char in front of it.
            for ((source, firstLength, key) in listOf(Triple("", 22, 78), Triple("", 47, 26))) {
                var length = firstLength
                var index = 0
                while (true) {
                    table[count++] = decodeString(key, decodeChars(source.substring(index, index + length)))
                    index += length
                    // Stops at the end of the source; otherwise the char at index is the next
                    // length and is skipped.
                    if (index >= source.length) {
                        break
                    }
                    length = source[index].code
                    index++
                }
            }
            return table as Array<String>
        }

        private fun decodeChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-character slice gets an extra XOR with 0x14 before decodeString runs.
                chars[0] = (chars[0].code xor 0x14).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions, so position 9 uses 31 because 9 % 7 is 2.
                val mask = when (i % 7) {
                    0 -> 48
                    1 -> 117
                    2 -> 31
                    3 -> 37
                    4 -> 50
                    5 -> 87
                    else -> 20
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
