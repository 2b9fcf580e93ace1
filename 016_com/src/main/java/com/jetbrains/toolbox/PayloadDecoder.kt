/*
 * Turns a raw feed payload into a FeedManifest through a fixed pipeline. The CertificateVerifier
 * checks the bytes, the result is read through Q, JsonSerializer parses it into a tree, and the
 * root object supplies strings, entries and plugins. Each stage catches its own failure and
 * rethrows it through ErrorUtils with a message for that stage, so the caller learns which step
 * broke. The message texts come from a companion table decoded once when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.c.a.Q
import org.tinylog.a.W8
import java.io.ByteArrayInputStream
import java.util.Base64

class PayloadDecoder(
    private val source: CertificateVerifier,
) {
    fun parse(id: String, payload: ByteArray): FeedManifest {
        // Built before verification so that a failed check can report the payload size and at most
        // its first 1048576 bytes. A 3 MiB payload therefore adds 1,398,104 Base64 characters, not
        // the whole file.
        val context =
            strings[21] +
                payload.size +
                strings[19] +
                Base64.getEncoder().encodeToString(payload.take(1048576).toByteArray()) +
                strings[16]

        val signed = try {
            source.verify(payload)
        } catch (e: Throwable) {
            ErrorUtils.throwWrapped(context + strings[9] + e.message, e)
        }

        val decompressed = try {
            signed.decompress()
        } catch (e: Throwable) {
            ErrorUtils.throwWrapped(strings[12] + strings[17] + e.message, e)
        }

        val rootValue = try {
            JsonSerializer.instance.parseBytes(decompressed)
        } catch (e: Throwable) {
            W8.i.a(e, strings[18] + e.message)
            ErrorUtils.throwWrapped("${strings[11]}${e.message}", e)
        }

        // Only a value of type fR is accepted as the root; any other value is passed to W8 and
        // rejected.
        val root = if (rootValue is fR) {
            rootValue.asObject()
        } else {
            W8.i.a("${strings[3]}$rootValue")
            ErrorUtils.throwWrapped(strings[4])
        }

        return buildResult(id, root)
    }

    private fun buildResult(id: String, r: fR): FeedManifest {
        val env = EnvUtils.getStrings()

        // All three loads run even when an earlier one fails, so their failures can be reported
        // together.
        val stringsResult = runCatching { r.loadStrings() }
        val entriesResult = runCatching { r.loadEntries() }
        val pluginsResult = runCatching { r.readPlugins() }
        val figResults = listOf(stringsResult, entriesResult, pluginsResult)

        val figFailures = ArrayList<Throwable>()
        for (result in figResults) {
            result.exceptionOrNull()?.let { figFailures.add(it) }
            // When EnvUtils returns non-null, only the strings result is checked here. A failed
            // entries or plugins load then surfaces below from getOrThrow as its original
            // exception, not through throwCombined.
            if (env != null) {
                break
            }
        }
        if (figFailures.isNotEmpty()) {
            ErrorUtils.throwCombined(figFailures)
        }

        val entries = entriesResult.getOrThrow()
        val loadedStrings = stringsResult.getOrThrow()
        val plugins = pluginsResult.getOrThrow()

        val version = r.a(strings[6]).getString()

        val manifest = FeedManifest(version, loadedStrings, entries, plugins)

        W8.i.a(
            strings[1] + id +
                strings[17] +
                strings[14] +
                manifest.generationTime + strings[7] +
                manifest.includedFeeds.size + strings[8] +
                manifest.feedItems.size + strings[2] +
                manifest.patches.size,
        )

        return manifest
    }

    private fun ByteArray.decompress(): ByteArray {
        val iStream = ByteArrayInputStream(this)
        return iStream.use { stream ->
            val whichever = Q(stream)
            whichever.use { it.readAllBytes() }
        }
    }

    companion object {
        // Strings are kept encoded and decoded once when the class loads.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(22)
            var count = 0
            var encoded = ""
            var key = 4
            var chunkLength = '2'.code
            var lastSegment = false
            var index = 0
            while (true) {
                // Chunks are read in two segments, first with key 4 and then with key 120. Each
                // character is XORed with the key xor a mask chosen by its position modulo 7, so
                // position 0 under key 4 uses 4 xor 88 = 92.
                decoded[count++] = decode(key, prepare(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < encoded.length) {
                    chunkLength = encoded[index].code
                    index++
                } else if (lastSegment) {
                    break
                } else {
                    // The second segment is decoded with its own key.
                    encoded = ""
                    chunkLength = '\u0011'.code
                    key = 120
                    index = 0
                    lastSegment = true
                }
            }
            // The cast holds only when the chunks fill all 22 slots.
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // One-character chunks get an extra XOR with 0x1a first.
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 88
                    1 -> 126
                    2 -> 80
                    3 -> 60
                    4 -> 72
                    5 -> 38
                    else -> 26
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
