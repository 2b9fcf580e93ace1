/*
 * Turns raw bundle bytes into a FeedSnapshot: the validateChain output goes through inflate, then
 * TreeCodec.parseBytes, must be an fR, and is then read by collectResults. Each stage has its own
 * try block, so any failure becomes an AuthenticationError wrapping the original throwable, and
 * each stage sees only the previous stage's result.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.ByteArrayInputStream
import java.util.Base64
import org.c.a.Q
import org.tinylog.a.W7

class BundleReader(private val provider: CertChainValidator) {

    fun parseBundle(source: String, data: ByteArray): FeedSnapshot {
        // Used only in the chain-validation error message; at most the first 1,048,576 bytes are
        // Base64-encoded, so a 3 MiB input shows 1 MiB of content next to its full size.
        val prefix = strings[4] + data.size + strings[3] + Base64.getEncoder().encodeToString(data.take(1024 * 1024).toByteArray()) + strings[5]

        val raw = try {
            provider.validateChain(data)
        } catch (e: Throwable) {
            throw AuthenticationError("$prefix${strings[10]}${e.message}", e)
        }

        val unpacked = try {
            inflate(raw)
        } catch (t: Throwable) {
            throw AuthenticationError("${strings[20]}${strings[10]}${t.message}", t)
        }

        val dom = try {
            TreeCodec.parseBytes(unpacked)
        } catch (e: Throwable) {
            W7.i.a(e, "${strings[7]}${e.message}")
            throw AuthenticationError("${strings[1]}${e.message}", e)
        }

        // Any parsed value that is not an fR is rejected here; the smart cast is what allows
        // castObject to be called below.
        if (dom !is fR) {
            W7.i.a("${strings[18]}$dom")
            throw AuthenticationError(strings[14])
        }

        return collectResults(source, dom.castObject())
    }

    private fun collectResults(source: String, json: fR): FeedSnapshot {
        // All three reads run even when an earlier one fails, so every failure is reported, not
        // just the first.
        val r1 = runCatching { json.getFeeds() }
        val r2res = runCatching { json.getPatches() }
        val r3 = runCatching { json.getItems() }

        val slots = listOf(r1, r2res, r3)

        val firstError = slots.mapNotNull { it.exceptionOrNull() }

        // Despite its name, firstError holds every collected exception, in feeds, patches, items
        // order; once this check passes, getOrThrow cannot throw.
        if (firstError.isNotEmpty()) throw AuthenticationError(firstError)
        val snapshot = FeedSnapshot(
            feedGenerationTime = json.a(strings[6]).getStringOr(),
            includedFeeds = r1.getOrThrow(),
            patches = r2res.getOrThrow(),
            feedItems = r3.getOrThrow())
        W7.i.a("${strings[21]}$source${strings[8]}${strings[19]}${snapshot.feedGenerationTime}${strings[13]}" +
                "${snapshot.includedFeeds.size}${strings[9]}${snapshot.patches.size}${strings[11]}${snapshot.feedItems.size}")
        return snapshot
    }

    /**
     * The nested use blocks close Q and then the input stream even when reading throws.
     */
    private fun inflate(data: ByteArray): ByteArray {
        ByteArrayInputStream(data).use { input ->
            Q(input).use { deflater ->
                return deflater.readAllBytes()
            }
        }
    }

    /**
     * Built once when the companion is initialized and shared by all instances; unpack calls
     * append in order, so indices follow call order.
     */
    companion object {
        // Length-prefixed, XOR-masked string table
        private val strings: Array<String> = run {
            val tmpList = ArrayList<String>()

            fun unpack(tmpString: String, firstLength: Char, key: Int) {
                var tmpChar = firstLength
                var tmpInt = -1
                // With a first length of 17, chars 0 to 16 form one entry, index 17 holds the next
                // length char, and the next entry starts at 18.
                while (true) {
                    tmpInt++
                    tmpList += tmpString.substring(tmpInt, tmpInt + tmpChar.code).toCharArray()
                        .let { if (it.size < 2) it[0] = (it[0].code xor 0x59).toChar(); it }
                        .mapIndexed { index, c ->
                            return@mapIndexed (c.code xor
                                    (key xor (when (index % 7) {
                                        0 -> 0x68
                                        1 -> 0x58
                                        2 -> 0x4B
                                        3 -> 0x7B
                                        4 -> 0xE
                                        5 -> 0x50
                                        else -> 0x59
                                    }))).toChar()
                        }
                        .let { String(it.toCharArray()) }
                        .intern()
                    tmpInt += tmpChar.code
                    if (tmpInt >= tmpString.length) break
                    tmpChar = tmpString[tmpInt]
                }
            }

            unpack("", '\u0011', 51)
            unpack("", '\u0014', 105)
            tmpList.toTypedArray()
        }
    }
}
