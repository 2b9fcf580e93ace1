/*
 * Logs a prefix followed by the item's serialized form, then hands a DispatchUpdate that wraps
 * this object to the manager's downloader, so the update itself runs later through that dispatcher
 * rather than on the calling path. DispatchUpdate reads all four fields back through its parent
 * reference.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class LogAndDispatch(
    internal val manager: UpdateManager,
    internal val item: ProductEntry,
    internal val callback: UpdateLockHandle,
    internal val force: Boolean
) : Function0<Unit> {

    override fun invoke(): Unit {
        logAndDispatch()

        return Unit
    }

    fun logAndDispatch() {
        W7.i.b(logPrefix + this.item.getSerialized())

        // DispatchUpdate holds a reference to this instance rather than copies of its fields, so
        // it sees the manager, item, callback and force values that this object carries when it
        // runs.
        UpdateManager.getDownloader(this.manager).dispatch(DispatchUpdate(this))
    }

    companion object {
        private val logPrefix = decode(109, prepare(""))

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 44
                    1 -> 122
                    2 -> 79
                    3 -> 110
                    4 -> 16
                    5 -> 62
                    else -> 29
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
