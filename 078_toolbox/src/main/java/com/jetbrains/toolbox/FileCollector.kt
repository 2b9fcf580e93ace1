/*
 * Builds descriptor lists for one toolbox item by matching its wave and hive against the installed
 * instances from InstalledAppScanner. filterItems is the entry point: it keeps matching entries of
 * the given list, then adds descriptors from collectMatches, which writes into a shared result
 * list, and one extra descriptor built from the current handle's request. Every key and literal
 * comes from a string table decoded when the object is initialized, so its indices must stay
 * aligned with that table. findSingleFile and replaceInAll are standalone helpers.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.f4
import com.a.a.c.j.fR
import com.a.a.c.j.fU
import org.tinylog.a.W7
import java.io.File

object FileCollector {
    private val strings: Array<String> = buildStrings()

    // Decodes the string table in two passes, each with its own seed
    private fun buildStrings(): Array<String> {
        val result = Array<String>(50) { "" }
        var index = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 9
        var pos = -1
        l1@ while (true) {
            var seed = 4
            pos++
            var chunk = encoded.substring(pos, pos + chunkLength)
            var phase = -1
            while (true) {
                val decoded = decrypt(seed, toXorChars(chunk))
                if (phase == 0) {
                    result[index++] = decoded
                    pos += chunkLength
                    if (pos < length) {
                        chunkLength = encoded[pos].code
                    } else {
                        return result
                    }
                } else {
                    result[index++] = decoded
                    pos += chunkLength
                    if (pos < length) {
                        chunkLength = encoded[pos].code
                        continue@l1
                    }
                    encoded = ""
                    length = encoded.length
                    chunkLength = 6
                    pos = -1
                }
                seed = 86
                pos++
                chunk = encoded.substring(pos, pos + chunkLength)
                phase = 0
            }
        }
    }

    /**
     * The JSON carries the subtitle, the display name, the file's name, shortName under three keys
     * and the encoded file content, plus a nested object holding a fixed value and the file name.
     * The file's parent directory, which can be null, goes to createWithDefaults.
     */
    private fun buildRequest(
        file: File,
        subtitle: String,
        displayName: String,
        shortName: String,
    ): ProductDescriptor {
        val json = JsonDsl.newObject()
        json.a(strings[8], f4.f(subtitle))
        json.a(strings[9], f4.f(displayName))
        json.a(strings[25], f4.f(file.name))
        json.a(strings[42], f4.f(shortName))
        json.a(strings[43], f4.f(shortName))
        json.a(strings[26], f4.f(shortName))
        json.a(strings[39], f4.f(FileUtils.encodeFileContent(file)))
        val nestedKey = strings[27]
        val nested = JsonDsl.newObject()
        nested.a(strings[30], f4.f(strings[45]))
        nested.a(strings[46], f4.f(file.name))
        json.a(nestedKey, nested)
        val parent = file.parent
        return ProductDescriptor.createWithDefaults(
            json,
            parent,
            strings[10],
            null
        )
    }

    /**
     * Appends to result in place, ordered by instance and then by file name. Only instances whose
     * shortName, wave and hive all match exactly are used, and each file name is resolved against
     * the instance path. Files that do not exist are skipped silently.
     */
    private fun collectMatches(
        instances: List<VisualStudioInstance>,
        wave: Int,
        hive: String,
        shortName: String,
        fileNames: List<String>,
        appInfo: AppInfo,
        result: MutableList<ProductDescriptor>,
    ) {
        // When ProductDescriptor.state is null, both loops stop after their first element.
        val guard = ProductDescriptor.state
        for (instance in instances) {
            if (instance.shortName == shortName && instance.wave == wave && instance.hive == hive) {
                for (fileName in fileNames) {
                    val file = FileUtils.resolveFile(instance.path, fileName)
                    if (file.exists()) {
                        val obj = buildRequest(file, appInfo.subtitle, appInfo.displayName, shortName)
                        result.add(obj)
                    }
                    if (guard == null) {
                        break
                    }
                }
                // The log line is written for every matching instance, even when none of its files
                // existed.
                val logger = W7.i
                val builder = StringBuilder()
                logger.c(
                    builder.append(strings[24]).append(shortName).append(strings[48]).append(wave).append(
                        strings[4]
                    ).append(hive).append(strings[18])
                        .append(instance.path).append(strings[2]).append(fileNames.joinToString())
                        .append(strings[37]).toString()
                )
            }
            if (guard == null) {
                break
            }
        }
    }

    /**
     * Returns an empty list when the current handle has no root, when the record's display name
     * does not start with an integer, or when no hive can be extracted. The result lists the
     * matching input items first, then the four collectMatches groups in call order, then the
     * extra descriptor.
     */
    fun filterItems(
        list: List<ProductDescriptor>,
        itemState: ToolboxItemState,
    ): List<ProductDescriptor> {
        val guard = ProductDescriptor.state
        if (itemState.getCurrent().handle.root == null) return emptyList()
        // Only the part before the first dot counts: a display name of "2023.1" gives wave 2023,
        // while "x.1" returns an empty list.
        val wave =
            (itemState.record.displayName.split('.').first().toIntOrNull() ?: return emptyList())
        val hive = extractValue(itemState.descriptor) ?: return emptyList()
        // The scan runs once and is reused by the item loop and by all four collectMatches calls.
        val instances = InstalledAppScanner.getInstalled()
        val result = ArrayList<ProductDescriptor>()
        for (item in list) {
            if (FileOps2.isSupported(item.name) && FileOps2.getHive(item) == hive) {
                val majorVersion = item.version.split('.').first().toIntOrNull()
                if (majorVersion != null) {
                    var expectedHive = FileOps2.getHivePrefix(item)
                    // With a prefix, the expected hive becomes "_" + prefix + hive; for example
                    // prefix "p" and hive "h" give "_ph". Without a prefix, the hive is used as
                    // is.
                    if (expectedHive != null) expectedHive = "_" + expectedHive + hive; else expectedHive = hive
                    // An item is kept only if some installed instance has the shortName strings[3]
                    // followed by the item's major version, together with the expected hive and
                    // the same wave.
                    if (instances.any {
                            it.shortName == strings[3] + majorVersion && it.hive == expectedHive && it.wave == wave
                        }) {
                        result.add(item)
                    }
                }
            }
            if (guard == null) {
                break
            }
        }
        collectMatches(instances, wave, hive, strings[15], listOf(strings[20]), itemState.record, result)
        // This is the only group with two candidate files, so one instance can add up to two
        // descriptors.
        collectMatches(
            instances,
            wave,
            hive,
            strings[29],
            listOf(strings[40], strings[6]),
            itemState.record,
            result
        )
        collectMatches(instances, wave, hive, strings[23], listOf(strings[7]), itemState.record, result)
        collectMatches(
            instances,
            wave,
            hive,
            strings[28],
            listOf(strings[22]),
            itemState.record,
            result
        )
        val request = itemState.getCurrent().handle.getRequest(true)
        request.a(strings[49], fU.b(true))
        request.a(strings[41], f4.f(strings[21]))
        // Edits the nested object that getRequest returned, setting a value that ends with the
        // hive.
        JsonDsl.toObject(request.a(strings[31])).a(strings[38], f4.f(strings[35] + hive))
        // ProductDescriptor.create may return null, and then no extra descriptor is added.
        val extra = ProductDescriptor.create(AppInfo(request))
        if (extra != null) {
            result.add(extra)
        }
        // When the descriptor's flag is set, every collected descriptor is replaced by a copy made
        // with withFlag(true), in the same order.
        if (JsonDsl.getBooleanOr(
                itemState.descriptor.a(strings[32])
            )
        ) {
            val flagged = ArrayList<ProductDescriptor>()
            for (item in result) {
                flagged.add(item.withFlag(true))
                if (guard == null) {
                    break
                }
            }
            return flagged
        } else {
            return result
        }
    }

    /**
     * Returns the string at the two-key path only when the node exists and its l() check passes;
     * otherwise it returns null.
     */
    fun extractValue(json: fR): String? {
        val node = JsonDsl.getPath(json, strings[0], strings[34])
        return if (node != null && node.l()) JsonDsl.getString(node) else null
    }

    /**
     * Exactly one entry accepted by SuffixFileFilter must exist. No entries, several entries (all
     * named in the message), or a null listing, which java.io.File gives for a non-directory or an
     * I/O error, each throw IllegalStateException.
     */
    fun findSingleFile(file: File): File {
        val files = file.listFiles(SuffixFileFilter.instance)
        if (files != null) {
            if (files.isEmpty()) {
                throw IllegalStateException(strings[36] + file)
            }
            if (files.size > 1) {
                val builder = StringBuilder()
                throw IllegalStateException(
                    builder.append(strings[13]).append(file).append(strings[14])
                        .append(files.joinToString(transform = { it.name })).toString()
                )
            }
            return files.first()
        } else {
            throw IllegalStateException(strings[47] + file)
        }
    }

    /**
     * Builds a new list and leaves the input unchanged. Each line has every occurrence of
     * strings[5] replaced, with case taken into account.
     */
    fun replaceInAll(
        list: List<String>,
        replacement: String,
    ): List<String> {
        val guard = ProductDescriptor.state
        val result = ArrayList<String>()
        for (line in list) {
            result.add(
                line.replace(
                    strings[5],
                    replacement,
                    false
                )
            )
            if (guard == null) {
                break
            }
        }
        return result
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only a one-character string is changed, by XOR with 0xa; longer strings pass through
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xa).toChar()
        }
        return chars
    }

    private fun decrypt(seed: Int, chars: CharArray): String {
        for (pos in chars.indices) {
            val key = when (pos % 7) {
                0 -> 40
                1 -> 37
                2 -> 67
                3 -> 7
                4 -> 2
                5 -> 123
                else -> 10
            }
            // With seed 4, position 8 uses key 37 (8 % 7 = 1), so the mask is 4 xor 37 = 33.
            chars[pos] = (chars[pos].code xor (seed xor key)).toChar()
        }
        // intern() returns the pooled instance, so equal decoded strings share one object.
        return String(chars).intern()
    }
}
