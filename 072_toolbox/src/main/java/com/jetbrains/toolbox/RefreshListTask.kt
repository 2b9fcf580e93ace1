/*
 * Reloads the data for key and publishes the result to xmlFactoryProvider.items. The listeners are
 * notified with the change mode. The whole reload, compare, set and dispatch sequence runs while
 * holding xmlFactoryProvider.lock, so two refreshes cannot interleave. The log messages come from
 * a three-entry table that the companion decodes once with key 114.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

class RefreshListTask(private val xmlFactoryProvider: XmlFactoryProvider, private val key: String, private val mode: ChangeType) :
    () -> Unit {

    companion object {
        private val messages: Array<String>

        private fun unmask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // A one-character chunk has its character xored with the code of 'h'.
                cs[0] = (cs[0].code xor 'h'.code).toChar()
            }
            return cs
        }

        // Decodes one entry of the string table with the given key
        private fun decode(key: Int, cs: CharArray): String {
            var index = 0
            while (index < cs.size) {
                val ch = cs[index]
                val salt = when (index % 7) {
                    0 -> '/'
                    1 -> 'r'
                    2 -> '\u0016'
                    3 -> ';'
                    4 -> 'X'
                    5 -> '~'
                    else -> 'h'
                }
                cs[index] = (ch.code xor (key xor salt.code)).toChar()
                index++
            }
            return String(cs).intern()
        }

        init {
            val ss = Array(3) { "" }
            var i = 0
            val s = ""
            val length = s.length
            var chunk = 32
            var pos = -1
            while (true) {
                pos++
                ss[i++] = decode(114, unmask(s.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = s[pos].code
            }
            messages = ss
        }
    }

    override fun invoke() {

        val lock = xmlFactoryProvider.lock

        val sharedValues = AppContext.sharedValues

        // The lock is acquired before the try block, and the finally block releases it on every
        // return, including the early ones.
        lock.lock()
        try {
            val load = try {
                xmlFactoryProvider.load(key)
            } catch (e: Throwable) {
                W9.i.d(e, messages[0])
                return
            }
            // Outside FILE_CHANGED, a load equal to the current value is skipped without
            // dispatching. FILE_CHANGED always goes on to update and notify.
            if (mode != ChangeType.FILE_CHANGED && xmlFactoryProvider.items.get() == load) {
                W9.i.b(messages[1])
                return
            }

            val reference = xmlFactoryProvider.items
            // FILE_CHANGED combines the current value with the loaded one using +, so current [a,
            // b] plus loaded [c] gives [a, b, c]. Every other mode replaces the current value with
            // what was loaded.
            val list = if (mode == ChangeType.FILE_CHANGED) {
                val get = xmlFactoryProvider.items.get()
                get + load
            } else {
                load
            }
            reference.set(list)
            // Listeners run after set and while the lock is still held. So they see the new value,
            // and no other refresh can change it during dispatch.
            xmlFactoryProvider.listeners.dispatch(mode)
            if (sharedValues == null) {
                W9.i.b(messages[1])
            }

            return
        } finally {
            lock.unlock()
        }
    }
}
