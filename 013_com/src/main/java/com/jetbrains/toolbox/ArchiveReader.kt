/*
 * Turns a byte payload into a ToolboxFeed in stages: the bytes are passed to the
 * CertChainVerifier, its output is read through a ZXa stream in inflate, and the result is parsed
 * with MessageCodec.fromBytes. The parsed root must be a Zga before buildResult has
 * DescriptorParser pull string values, entries and descriptors from it. Each stage wraps its
 * failure with ThrowUtils.throwWrapped and a message from the companion's string table. That table
 * is built once, when the class loads, and every instance shares it.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.ByteArrayInputStream
import java.util.Base64
import kotlin.Ze.ZEt
import kotlin.Ze.ZkA
import org.Zc.Za.ZXa
import org.tinylog.Za.ZVk

class ArchiveReader(private val decoder: CertChainVerifier) {

    fun parse(label: String, data: ByteArray): ToolboxFeed {
        // Built before verification so that a verify failure can report the payload size and a
        // Base64 encoding of a value computed from the data.
        val msg = strings[21] + data.size + strings[7] +
                Base64.getEncoder().encodeToString(ZEt.Zb(ZkA.Za(data, 1048576))) + strings[0]
        // Later stages use what verify returns, not the raw input bytes.
        val verified = try {
            decoder.verify(data)
        } catch (e: Throwable) {
            ThrowUtils.throwWrapped(msg + strings[14] + e.message, e)
        }
        val failLabel = strings[12]
        val inflated = try {
            inflate(verified)
        } catch (e: Throwable) {
            ThrowUtils.throwWrapped(failLabel + strings[14] + e.message, e)
        }
        val root = try {
            MessageCodec.fromBytes(inflated)
        } catch (e: Throwable) {
            // A parse failure is logged and then rethrown wrapped, so it shows up in both places.
            ZVk.Zd.Zd(e, strings[9] + e.message)
            ThrowUtils.throwWrapped(strings[16] + e.message, e)
        }
        // Any parsed root other than a Zga is logged with its value and rejected.
        if (root !is Zga) {
            ZVk.Zd.Za(strings[1] + root)
            ThrowUtils.throwWrapped(strings[3])
        }
        return buildResult(label, toObject(root))
    }

    private fun buildResult(label: String, document: Zga): ToolboxFeed {
        val debug = InstalledTool.isDebug
        // Each extraction runs in runCatching, so a failure in one does not stop the other two
        // from being tried.
        val stringValues = runCatching { DescriptorParser.getStringValues(document) }
        val entries = runCatching { DescriptorParser.getEntries(document) }
        val descriptors = runCatching { DescriptorParser.readDescriptors(document) }
        val failures = ArrayList<Throwable>()
        // In debug mode every failure is collected and thrown together; otherwise the list stays
        // empty and the getOrThrow calls below rethrow the first failure in the order entries,
        // string values, descriptors.
        for (outcome in listOf(stringValues, entries, descriptors)) {
            if (!debug) break
            val e = outcome.exceptionOrNull() ?: continue
            failures.add(e)
        }
        if (failures.isNotEmpty()) {
            ThrowUtils.throwCombined(failures)
        }
        val entryList = entries.getOrThrow()
        val stringValueList = stringValues.getOrThrow()
        val descriptorList = descriptors.getOrThrow()
        val generationTime = document.Zc(strings[6]).getStringOrDefault()
        val result = ToolboxFeed(generationTime, stringValueList, entryList, descriptorList)
        ZVk.Zd.Za(
            strings[19] + label + strings[15] + strings[20] + result.feedGenerationTime +
                    strings[17] + result.includedFeeds.size + strings[18] + result.feedItems.size +
                    strings[10] + result.patches.size
        )
        return result
    }

    private fun inflate(bytes: ByteArray): ByteArray {
        // The nested use calls close the inner ZXa stream and then the byte stream, even if
        // readAllBytes throws.
        return ByteArrayInputStream(bytes).use { stream ->
            ZXa(stream).use { xa -> xa.readAllBytes() }
        }
    }

    companion object {
        private val strings: Array<String> = initStrings()

        // Decodes the packed string table: chunks are length-prefixed and XOR-decoded.
        private fun initStrings(): Array<String> {
            // Filled by index in chunk order, so its size must match the number of chunks in both
            // packed sources.
            val table = Array(22) { "" }
            var index = 0
            var packed = ""
            var length = "".length
            var chunkLength = 10
            var pos = -1
            // Reads two packed sources in turn: the first with key 102 and a first chunk length of
            // 10, the second with key 17 and length 0x16. After each chunk, the character code at
            // the current position gives the next chunk's length. The loop ends when the second
            // source runs out.
            outer@ while (true) {
                var key = 102
                pos++
                var chunk = packed.substring(pos, pos + chunkLength)
                var phase = -1
                while (true) {
                    val decoded = xorDecode(key, decodeChars(chunk))
                    if (phase == 0) {
                        table[index++] = decoded
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = packed[pos].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[index++] = decoded
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = packed[pos].code
                            continue@outer
                        }
                        packed = ""
                        length = "".length
                        chunkLength = 0x16
                        pos = -1
                    }
                    key = 17
                    pos++
                    chunk = packed.substring(pos, pos + chunkLength)
                    phase = 0
                }
            }
            return table
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            // A one-character chunk gets an extra XOR with 0x68 before the keyed pass.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x68).toChar()
            }
            return cs
        }

        private fun xorDecode(i: Int, cs: CharArray): String {
            for (i2 in cs.indices) {
                // The position key repeats every 7 characters and is XORed with the caller's key;
                // for example, position 8 uses 57, so with key 17 the character is XORed with 17
                // xor 57 = 40.
                val key = when (i2 % 7) {
                    0 -> 102
                    1 -> 57
                    2 -> 54
                    3 -> 38
                    4 -> 91
                    5 -> 6
                    else -> 104
                }
                cs[i2] = (cs[i2].code xor (i xor key)).toChar()
            }
            return String(cs).intern()
        }
    }
}
