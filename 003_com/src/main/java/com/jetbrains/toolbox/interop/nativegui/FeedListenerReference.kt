/*
 * Adapts a Launcher into a one-argument function that takes a no-argument listener and hands it to
 * the launcher. It presents itself as a Kotlin function reference owned by the Launcher class. Its
 * reflective name and signature come from a companion table filled once at class load by unpack,
 * decodeChars and decodeString.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.Launcher
import kotlin.jvm.internal.FunctionReference
import kotlin.reflect.KDeclarationContainer

internal class FeedListenerReference(private val launcher : Launcher) : FunctionReference(1, launcher), Function1<Function0<Unit>, Unit> {

    override operator fun invoke(listener: Function0<Unit>) = subscribe(listener)

    fun subscribe(listener : Function0<Unit>) {
        // Nothing is returned, and the launcher alone decides when the listener runs.
        launcher.launch(listener)
    }

    override fun getOwner() = Launcher::class as KDeclarationContainer

    override val name: String get() = strings[0]

    override fun getSignature() = strings[1]

    companion object {
        @JvmStatic
        private val strings = Array(3) { "" }.also {
            unpack("", 11, 5, it, 0)
        }

        // Splits a packed string into length-prefixed sections and decodes each into consecutive slots
        @JvmStatic
        private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
            var slot = start
            var offset = 0
            var length = firstLength
            while (true) {
                // Each section is decoded on its own, and slot advances after the write, so the
                // returned value is one past the last slot filled.
                target[slot++] = decodeString(key, decodeChars(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) return slot
                length = packed[offset].code
                offset++
            }
        }

        // a single-character section has its only character flipped with a fixed mask
        @JvmStatic
        private fun decodeChars(value: String): CharArray {
            return value.toCharArray().apply {
                    if (size < 2) this[0]= (this[0].code `xor` 101).toChar()
                }
        }

        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            return String(chars.apply {
                        (0 until size).forEach { index ->
                            this[index] = (this[index].code `xor` (key `xor` when(index % 7) {
                                1 -> 56;
                                3 -> 56;
                                6 -> 101;
                                2 -> 5;
                                0 -> 56;
                                5 -> 110;
                                4 -> 76;
                                else -> 101
                            })).toChar()
                        }
                    }).intern()
        }
    }
}
