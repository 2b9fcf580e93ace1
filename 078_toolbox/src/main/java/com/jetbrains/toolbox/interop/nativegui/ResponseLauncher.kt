/*
 * Accepts a MessageBuffer and handles it synchronously by running a SendMessageCoroutine, built
 * from this launcher and the buffer, inside runBlocking. The DT service is a public field, so it
 * can be reached through the launcher handed to the coroutine.
 */
package com.jetbrains.toolbox.interop.nativegui

import b.a.a.DT
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.runBlocking

/**
 * Handles a response by running a blocking coroutine.
 */
internal class ResponseLauncher(val service: DT) : (MessageBuffer) -> Unit, Lambda<Unit>(
    1
) {
    override operator fun invoke(p1: MessageBuffer) {
        // The calling thread blocks until the coroutine finishes, and runBlocking rethrows any
        // exception from it to the caller of invoke.
        runBlocking { SendMessageCoroutine(this@ResponseLauncher, p1)() }
    }

    companion object {
        private val text = decode(118, flip(""))

        private fun flip(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x25).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a key chosen by its position
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 84
                    1 -> 37
                    2 -> 91
                    3 -> 93
                    4 -> 75
                    5 -> 65
                    else -> 37
                }
                chars[index] = (chars[index].toInt() xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
