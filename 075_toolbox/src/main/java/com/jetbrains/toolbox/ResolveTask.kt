/*
 * Resolves a key through ArtifactRegistry and hands the artifact to the first extension returned
 * by handler.getHandlers() whose canHandle accepts it. It calls that extension's handle directly.
 * An unresolved key is logged and ends the task. If no extension accepts, the method ends without
 * logging or notifying.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class ResolveTask(private val handler: UriHandler, private val key: fR) :
    Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = handle()
    fun handle() {
        // A null result logs the key and returns before any extension is consulted.
        val artifact = ArtifactRegistry.resolve(key) ?: run {
            W7.i.d(strings[0] + key)
            return
        }
        W7.i.b(strings[1] + (artifact.serialized))
        // Only the first accepting extension handles the artifact, and the return stops the loop.
        for (extension in handler.getHandlers()) {
            if (extension.canHandle(artifact)) {
                extension.handle(artifact)
                return
            }
        }
    }
    companion object {
        // Encrypted string table, decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // A single unpack call fills both slots. It writes one slot per chunk, so a third
            // chunk would overrun the array and throw.
            val decoded = arrayOfNulls<String>(2)
            unpack("", '%'.code, 116, decoded, 0)
            decoded as Array<String>
        }

        // Each chunk after the first is preceded by a char holding its length
        private fun unpack(source: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                target[count++] = decode(key, toMaskedChars(source.substring(index, index + length)))
                index += length
                if (index >= source.length) return count
                length = source[index].code
            }
        }

        /**
         * Only one-char chunks get the extra xor with 0x57.
         */
        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x57).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with key xor a salt chosen by i % 7, then interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 12
                    1 -> 116
                    2 -> 63
                    3 -> 15
                    4 -> 36
                    5 -> 9
                    else -> 87
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
