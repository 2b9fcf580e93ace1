/*
 * Builds the list of product descriptors offered for the selector's current product.
 * filterArtifacts first keeps incoming descriptors whose product code matches and that have a
 * matching cache entry. It then adds descriptors built by collectMatches from files found in cache
 * directories under four categories, plus one descriptor derived from the current product's JSON.
 * It can finally re-mark every collected descriptor via withFlag. All keys and messages come from
 * a string table built once in the companion initializer.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.f4
import com.a.a.c.j.fR
import com.a.a.c.j.fU
import java.io.File
import org.tinylog.a.W7

class ArtifactCollector private constructor() {

    /**
     * Puts the version, title and file name into a new JSON object, storing the category under
     * three separate keys. It adds the data URI that FileCopier.toDataUri yields for the file and
     * a nested object holding a fixed value and the file name. The descriptor is then created with
     * the file's parent directory.
     */
    private fun buildEntry(file: File, version: String, title: String, category: String): ProductDescriptor {
        val r = JsonHelper.newObject()
        r.a(strings[32], f4.f(version))
        r.a(strings[40], f4.f(title))
        r.a(strings[43], f4.f(file.name))
        r.a(strings[35], f4.f(category))
        r.a(strings[14], f4.f(category))
        r.a(strings[42], f4.f(category))
        r.a(strings[34], f4.f(FileCopier.toDataUri(file)))
        val key = strings[46]
        val nested = JsonHelper.newObject()
        nested.a(strings[17], f4.f(strings[8]))
        nested.a(strings[48], f4.f(file.name))
        r.a(key, nested)
        return ProductDescriptor.createInstance(r, file.parent, strings[20], null)
    }

    /**
     * Appends to the caller's collection instead of returning a list, so results land after
     * whatever the caller already added.
     */
    private fun collectMatches(
        entries: List<CacheEntry>,
        majorVersion: Int,
        code: String,
        category: String,
        fileNames: List<String>,
        info: PackageInfo,
        collection: MutableList<ProductDescriptor>
    ) {
        // loops stop after their first element when no flags are returned
        val flags = ProductDescriptor.controlFlags()
        for (cacheEntry in entries) {
            // An entry must match category, major version and product code together; a match on
            // only one or two is skipped.
            if (cacheEntry.category == category && cacheEntry.majorVersion == majorVersion && cacheEntry.productCode == code) {
                for (name in fileNames) {
                    val file = FileCopier.resolveChild(cacheEntry.directory, name)
                    // Names with no existing file are skipped, so a matched entry can contribute
                    // zero, one or several descriptors.
                    if (file.exists()) {
                        collection.add(this.buildEntry(file, info.version, info.title, category))
                    }
                    if (flags == null) break
                }

                // The log line is written for every matched entry, even when none of its files
                // existed.
                W7.i.c(
                    strings[28] + category + strings[5] + majorVersion + strings[7] + code + strings[26] +
                        cacheEntry.directory + strings[16] + fileNames.joinToString() + strings[29]
                )
            }
            if (flags == null) break
        }
    }

    /**
     * Returns an empty list when the current product has no reference, its title has no numeric
     * leading segment, or readString finds no code in the spec.
     */
    fun filterArtifacts(list: List<ProductDescriptor>, selector: VersionSelector): List<ProductDescriptor> {
        val flags = ProductDescriptor.controlFlags()
        if (selector.current.info.reference == null) {
            return emptyList()
        }
        // The major version is the text before the first dot: a title of "2023.3.1" gives 2023,
        // while "abc.1" gives null and an empty result.
        val currentMajor = selector.currentInfo.title.split('.').first().toIntOrNull()
            ?: return emptyList()
        val code = this.readString(selector.spec) ?: return emptyList()

        val entries = LocalCacheScanner.cacheEntries
        val result = ArrayList<ProductDescriptor>()
        for (descriptor in list) {
            if (Singletons.isKnownProduct(descriptor.id) && Singletons.productCode(descriptor) == code) {
                val artifactMajor = descriptor.title.split('.').first().toIntOrNull()
                if (artifactMajor != null) {
                    val prefix = Singletons.variantPrefix(descriptor)
                    // With a variant prefix "p" and code "c", the cache is searched for "_pc";
                    // without a prefix, for "c".
                    val expectedCode = if (prefix != null) "_" + prefix + code else code
                    val cached = entries.any {
                        // The category is a table string followed by the descriptor's own major
                        // version, but the entry's majorVersion must equal the current product's
                        // major.
                        it.category == strings[18] + artifactMajor &&
                            it.productCode == expectedCode &&
                            it.majorVersion == currentMajor
                    }
                    if (cached) {
                        result.add(descriptor)
                    }
                }
            }
            if (flags == null) break
        }

        // These four scans run in this order, so their descriptors follow the filtered ones in the
        // result.
        collectMatches(entries, currentMajor, code, strings[31], listOf(strings[21]), selector.currentInfo, result)
        collectMatches(entries, currentMajor, code, strings[47], listOf(strings[24], strings[6]), selector.currentInfo, result)
        collectMatches(entries, currentMajor, code, strings[1], listOf(strings[12]), selector.currentInfo, result)
        collectMatches(entries, currentMajor, code, strings[4], listOf(strings[9]), selector.currentInfo, result)
        // The JSON from copyJson(true) gets a boolean set to true, a fixed string field, and,
        // inside the nested object, a value formed from a table prefix plus the code.
        val r = selector.current.info.copyJson(true)
        r.a(strings[41], fU.b(true))
        r.a(strings[38], f4.f(strings[13]))
        JsonHelper.castObject(r.a(strings[49])).a(strings[45], f4.f(strings[11] + code))
        // When createIfValid returns null, the result simply lacks this descriptor.
        val created = ProductDescriptor.createIfValid(PackageInfo(r))
        if (created != null) {
            result.add(created)
        }

        // When the spec's boolean is set, the result is replaced by a new list of withFlag(true)
        // descriptors; otherwise it is returned unchanged.
        if (JsonHelper.getBooleanOrDefault(selector.spec.a(strings[39]))) {
            val flagged = ArrayList<ProductDescriptor>(result.size)
            for (descriptor in result) {
                flagged.add(descriptor.withFlag(true))
                if (flags == null) break
            }
            return flagged
        }

        return result
    }

    /**
     * Returns a string only when the two-key path exists and the node passes l(); otherwise null.
     */
    fun readString(json: fR): String? {
        val n = JsonHelper.findNode(json, strings[33], strings[10])
        return if (n != null && n.l()) JsonHelper.asString(n) else null
    }

    /**
     * Accepts only a directory holding exactly one file that passes SuffixFilenameFilter, and
     * throws IllegalStateException otherwise. A null listing, which File.listFiles returns when
     * the path is not a readable directory, throws too. So do zero matches, and so do several,
     * whose message lists their names.
     */
    fun findSingleFile(dir: File): File {
        val files = dir.listFiles(SuffixFilenameFilter.instance)
        if (files != null) {
            if (files.isEmpty()) {
                throw IllegalStateException(strings[23] + dir)
            } else if (files.size > 1) {
                throw IllegalStateException(
                    strings[37] + dir + strings[36] + files.joinToString(transform = { it.name })
                )
            } else {
                return files.single()
            }
        } else {
            throw IllegalStateException(strings[30] + dir)
        }
    }

    /**
     * Replaces every occurrence of a table string inside each item with the replacement, keeping
     * the input order.
     */
    fun appendSuffix(list: List<String>, replacement: String): List<String> {
        val flags = ProductDescriptor.controlFlags()
        val result = ArrayList<String>(list.size)
        for (item in list) {
            result.add(item.replace(strings[2], replacement))
            if (flags == null) break
        }
        return result
    }

    companion object {
        private val strings: Array<String>

        // string table decoded once when the class is loaded
        init {
            val decoded = arrayOfNulls<String>(50)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 17
            var pos = -1
            var key = 103
            var secondPart = false
            // Each segment's length is the char code just after the previous segment. When the
            // first data runs out, a second pass with its own key and starting length fills the
            // remaining slots.
            while (true) {
                pos++
                decoded[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunk = 7
                pos = -1
                key = 17
                secondPart = true
            }
            strings = decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-char segments get this extra XOR before the shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xc).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 2
                    1 -> 51
                    2 -> 115
                    3 -> 57
                    4 -> 23
                    5 -> 78
                    else -> 12
                }
                // The key is combined with a mask that repeats every seven positions. For key 103
                // at position 0, 103 xor 2 = 101, so that char is XORed with 101, and position 7
                // reuses the same mask.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
