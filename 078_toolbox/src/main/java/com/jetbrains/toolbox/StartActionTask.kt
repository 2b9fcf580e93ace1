/*
 * A no-argument task that logs the item's serialized form after a fixed prefix and then passes a
 * DeferredStartTask wrapping this instance to the execute method of the object returned by
 * ToolboxUpdater.getSettings.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

/**
 * The properties are public because DeferredStartTask reads updater, callback, item and force from
 * this instance when it runs.
 */
internal class StartActionTask(
    val updater: ToolboxUpdater,
    val item: AppInfo,
    val callback: ReleaseGuard,
    val force: Boolean
) : () -> Unit {

    override fun invoke() = process()

    fun process() {
        logPrefix.let { W7.i.b(it + item.serialize()) }
        val deferredAction = DeferredStartTask(this)
        ToolboxUpdater.getSettings(updater).execute(deferredAction)
    }

    companion object {
        private val logPrefix = decode(41, toMaskedChars(""))

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-character strings get the extra XOR with 0x16; longer strings go to decode
            // unchanged.
            if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x16).toChar()
            return chars
        }

        // Decodes an encoded string with the given key.
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 75
                    1 -> 49
                    2 -> 62
                    3 -> 42
                    4 -> 79
                    5 -> 127
                    else -> 22
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return chars.concatToString().intern()
        }
    }
}
