/*
 * Finishes a transfer task once its bundle arrives. A non-null bundle is handed, together with the
 * task, to the wrapped callback. A null bundle raises an error notification instead. The task is
 * stopped after either branch. The message text comes from a string decoded once, when the
 * companion is initialised.
 */
package com.jetbrains.toolbox

internal class CompletionCallback(private val manager: UpdateManager, private val callback: Function2<EntryBundle, TransferTask, Unit>,
                                 private val task: TransferTask) : Function1<EntryBundle?, Unit> {
    companion object {
        private val paramName = "".toXorChars().decodeChars(11)

        /**
         * Changes the char only when the array has fewer than two chars, by XOR with 3. Longer
         * arrays come back unchanged and are decoded in place by decodeChars.
         */
        private fun String.toXorChars() : CharArray {
            val cs = toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 3).toChar()
            }
            return cs
        }

        /**
         * XORs each char in place with the key combined with one of seven constants, picked by
         * position modulo 7, so index 9 uses the constant for remainder 2. The result is interned,
         * so repeated decodes share one String.
         */
        private fun CharArray.decodeChars(i: Int): String {
            val length = size
            var i2 = 0
            while (true) {
                if (length <= i2) {
                    return String(this).intern()
                }
                val c = this[i2]
                when (i2 % 7) {
                    0 -> {
                        this[i2] = ((i xor 119) xor c.code).toChar()
                    }
                    1 -> {
                        this[i2] = ((i xor 66) xor c.code).toChar()
                    }
                    2 -> {
                        this[i2] = ((i xor 108) xor c.code).toChar()
                    }
                    3 -> {
                        this[i2] = ((i xor 77) xor c.code).toChar()
                    }
                    4 -> {
                        this[i2] = ((i xor 105) xor c.code).toChar()
                    }
                    5 -> {
                        this[i2] = ((i xor 58) xor c.code).toChar()
                    }
                    else -> {
                        this[i2] = ((i xor 3) xor c.code).toChar()
                    }
                }
                i2++
            }
        }
    }

    override fun invoke(m: EntryBundle?) {
        val states: IntArray? = Installation.getState()

        if (m != null) {
            callback.invoke(m, task)
            if (states == null) {
                manager.notifier.showError(paramName)
            }
        } else {
            manager.notifier.showError(paramName)
        }

        // Reached after either branch, so the task is stopped whether or not a bundle came back,
        // unless the callback throws.
        task.stop()
    }
}
