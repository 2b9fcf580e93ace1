/*
 * A no-argument action on an EventWiring. It first passes a message, decoded once at class load,
 * to W8.i.b. It then walks the items of the store's current() result and hands each item to the
 * wiring's onItem bridge. FlowState.markers() is read once per run, and a non-null result stops
 * the walk after the first item.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import org.tinylog.a.W8

internal class ScanProvidersAction(private val `this$0`: EventWiring) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        run()
    }

    fun run() {
        W8.i.b(message)
        val markers = FlowState.markers()
        // Items are handled in the order items() yields them, with one onItem call each.
        for (item in EventWiring.`access$getStore`(`this$0`).current().items()) {
            EventWiring.`access$onItem`(`this$0`, item)
            if (markers != null) {
                break
            }
        }
    }

    companion object {
        private val message: String = decryptString(100, prepareChars(""))

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 75).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask that repeats every 7 positions
        private fun decryptString(key: Int, chars: CharArray): String {
            val length = chars.size
            for (index in 0 until length) {
                val mask = when (index % 7) {
                    0 -> 103
                    1 -> 83
                    2 -> 3
                    3 -> 122
                    4 -> 71
                    5 -> 55
                    else -> 75
                }
                // With key 100 at index 0, the applied value is 100 xor 103 = 3.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
