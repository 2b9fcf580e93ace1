/*
 * Turns one response into an UpdateResult or null. If h() is not 200 or k() yields null, a message
 * is logged and null is returned. Otherwise the k() value is bound to the request through
 * RequestHelper, a line is read from its c() value and that line is decoded as JSON with
 * JsonHelpers. Any throwable in those steps is logged twice and also yields null. Log texts join
 * decoded label fragments with the description of owner.config and the URL.
 */
package com.jetbrains.toolbox.http

import com.jetbrains.toolbox.JsonHelpers
import d.LM
import org.tinylog.kotlin.Logger

/**
 * owner supplies only the config used in log descriptions; request is the scope given to
 * RequestHelper for binding and reading; url appears only in log text.
 */
internal class ReleaseAction(
    private val owner: UpdateRequestCoroutine,
    private val request: CoroutineScopeWrapper,
    private val response: LM,
    private val url: String
) : () -> UpdateResult? {

    override fun invoke(): UpdateResult? {
        return getRelease()
    }

    /**
     * Null comes back on four paths: h() not 200, k() null, readLineOf returning null (let and
     * also are then skipped), or any throwable caught below.
     */
    private fun getRelease(): UpdateResult? {
        return try {
            // StatusLabels fragments are used in the order 2, 0, 1, and h() and g() close the
            // message, separated by a space. The lambda means the string is built only if the
            // logger evaluates it.
            if (response.h() != 200) {
                Logger.b { StatusLabels.labels[2] + RequestHelper.toDescription(owner.config) + StatusLabels.labels[0] + url + StatusLabels.labels[1] + response.h() + ' ' + response.g() }
                // This return leaves getRelease directly, bypassing the try expression's value.
                return null
            }
            val lo = response.k()
            if (lo == null) {
                Logger.b { UrlLabels.labels[0] + RequestHelper.toDescription(owner.config) + UrlLabels.labels[1] + url }
                return null
            }
            // lo is handed to bindCloseable before anything is read, so the binding exists even if
            // readLineOf or decoding throws afterwards.
            RequestHelper.bindCloseable(request, lo)
            // A decoding exception goes to the catch. On success, ResultLabels fragments are used
            // in the order 1, 2, 0, and the decoded release's string form ends the message.
            RequestHelper.readLineOf(request, lo.c())?.let { json ->
                JsonHelpers.json.decodeFromString(UpdateResult.a(), json)
            }?.also {release ->
                Logger.a { ResultLabels.labels[1] + RequestHelper.toDescription(owner.config) + ResultLabels.labels[2] + url + ResultLabels.labels[0] + release }
            }
        } catch (e: Throwable) {
            // Built once and shared by both log calls, with fragments in the order 2, 1, 0. It
            // ends with e.message, written as "null" when the throwable has no message.
            val s = labels[2] + RequestHelper.toDescription(owner.config) + labels[1] + url + labels[0]+ e.message
            // The first call logs only the text; the second also passes the throwable, so both
            // entries carry the same text.
            Logger.a(InfoLogMessage(s))
            Logger.a(e, ErrorLogMessage(s))
            // This null becomes the value of the try expression and therefore of getRelease.
            null
        }
    }

    /**
     * The nested objects are separate holders, so each of their tables is built on first access.
     * The companion's own labels are built with the companion.
     */
    companion object {
        // The packed table holds chunks; the char after each chunk gives the next chunk's length.
        private val labels: Array<String?> = run {
            val table = arrayOfNulls<String>(3)
            var index = 0
            val packed = ""
            val length = "".length
            var chunkLength = '\u000C'.code
            var offset = -1
            while (true) {
                offset++
                table[index++] = decode(61, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            table
        }

        /**
         * A one-char input has its char XORed with 0x2b before decode; longer inputs pass through
         * as their char array unchanged.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2b).toChar()
            }
            return chars
        }

        /**
         * Index 1 uses 61 xor 107 = 86, and the mask repeats every seven chars. Results are
         * interned, so equal labels share one String instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 1
                    1 -> 107
                    2 -> 3
                    3 -> 64
                    4 -> 35
                    5 -> 123
                    else -> 43
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Three fragments of the message logged when h() is not 200, with a first length of 42
         * from the seed char and key 40.
         */
        private object StatusLabels {
            val labels: Array<String?> = run {
                val table = arrayOfNulls<String>(3)
                var index = 0
                val packed = ""
                val length = "".length
                var chunkLength = '*'.code
                var offset = -1
                while (true) {
                    offset++
                    table[index++] = decode(40, toChars(packed.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= length) {
                        break
                    }
                    chunkLength = packed[offset].code
                }
                table
            }

            private fun toChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x61).toChar()
                }
                return chars
            }

            /**
             * Index 0 applies 40 xor 108 = 68; the cycle restarts at index 7.
             */
            private fun decode(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 108
                        1 -> 115
                        2 -> 18
                        3 -> 43
                        4 -> 107
                        5 -> 34
                        else -> 97
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }

        /**
         * Two fragments of the message logged when k() returns null; the seed gives the first
         * fragment a length of 4, and key 117 drives decode.
         */
        private object UrlLabels {
            val labels: Array<String?> = run {
                val table = arrayOfNulls<String>(2)
                var index = 0
                val packed = ""
                val length = "".length
                var chunkLength = '\u0004'.code
                var offset = -1
                while (true) {
                    offset++
                    table[index++] = decode(117, toChars(packed.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= length) {
                        break
                    }
                    chunkLength = packed[offset].code
                }
                table
            }

            private fun toChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x47).toChar()
                }
                return chars
            }

            /**
             * Index 0 applies 117 xor 103 = 18.
             */
            private fun decode(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 103
                        1 -> 36
                        2 -> 102
                        3 -> 13
                        4 -> 68
                        5 -> 22
                        else -> 71
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }

        /**
         * Three fragments around the success message; the seed makes the first fragment 2 chars
         * long, and key 55 drives decode.
         */
        private object ResultLabels {
            val labels: Array<String?> = run {
                val table = arrayOfNulls<String>(3)
                var index = 0
                val packed = ""
                val length = "".length
                var chunkLength = '\u0002'.code
                var offset = -1
                while (true) {
                    offset++
                    table[index++] = decode(55, toChars(packed.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= length) {
                        break
                    }
                    chunkLength = packed[offset].code
                }
                table
            }

            private fun toChars(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x46).toChar()
                }
                return chars
            }

            /**
             * Index 0 applies 55 xor 37 = 18.
             */
            private fun decode(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    val mask = when (i % 7) {
                        0 -> 37
                        1 -> 68
                        2 -> 34
                        3 -> 116
                        4 -> 102
                        5 -> 126
                        else -> 70
                    }
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }
    }
}
