/*
 * Holds a settings tree reached from root and exposes typed getters and setters over it. Every key
 * comes from a string table that initStrings builds once, when the file loads. initStrings walks
 * two text blobs in length-prefixed chunks and turns each chunk into a string with decode. Many
 * setters write through putNode, which walks or creates intermediate nodes along a key path before
 * storing a value at the last key. The list and item methods share the nodes under strings[53] and
 * strings[86], so what one writes changes what the others read.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.f4
import com.a.a.c.j.fR
import com.a.a.c.j.fU
import com.a.a.c.j.kP
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import org.tinylog.a.W9

/**
 * Built eagerly at load, so every strings[i] lookup below depends on initStrings having filled
 * that index; the table has 104 slots, so valid indices run 0 to 103.
 */
private val strings = initStrings()

// Decodes the string table.
private fun initStrings(): Array<String> {
    // The final cast to Array<String> needs every one of the 104 slots to have been filled by the
    // loop.
    val result = arrayOfNulls<String>(104)
    var index = 0
    var blob = ""
    var length = ""
        .length
    // The first chunk length is the code of '\n', which is 10, so the first chunk read is 10
    // characters.
    var chunkLength = '\n'.code
    var offset = -1
    // Each pass decodes one chunk, moves offset past it, and takes the code of the character found
    // there as the next chunk's length, so each chunk is preceded by its own length.
    outer@ while (true) {
        var key = 70
        offset++
        var chunk = blob.substring(offset, offset + chunkLength)
        // A stage of -1 means the first blob is being read with key 70; once that blob is used up,
        // the code switches to the second blob with key 85, and stage 0 stays in force until the
        // second blob's end breaks the outer loop.
        var stage = -1
        while (true) {
            val decoded = decode(key, toChars(chunk))
            if (stage == 0) {
                result[index++] = decoded
                offset += chunkLength
                if (offset >= length) {
                    break@outer
                }
                chunkLength = blob[offset].code
            } else {
                result[index++] = decoded
                offset += chunkLength
                if (offset < length) {
                    chunkLength = blob[offset].code
                    continue@outer
                }
                // The second blob starts with a fixed chunk length of 0x11, which is 17
                // characters, instead of one read from the blob.
                blob = ""
                length = ""
                    .length
                chunkLength = 0x11
                offset = -1
            }
            key = 85
            offset++
            chunk = blob.substring(offset, offset + chunkLength)
            stage = 0
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * Only a chunk of one character gets an extra XOR with 0x4e before decode; longer chunks are
 * returned unchanged.
 */
private fun toChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4e).toChar()
    }
    return chars
}

/**
 * Each character is XORed with key XOR a mask that cycles every seven positions; for example, with
 * key 70 at i = 0 the mask is 57, so the character is XORed with 70 xor 57 = 127.
 */
private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 57
            1 -> 111
            2 -> 96
            3 -> 38
            4 -> 48
            5 -> 21
            else -> 78
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // intern returns the canonical instance, so equal table entries share one String object.
    return String(chars).intern()
}

/**
 * root is a var, so callers may swap the whole tree; every getter reads the current root each time
 * it is called.
 */
class Settings(var root: fR = buildObject()) {

    fun reset() {
        root.f(strings[4])
    }

    // Falls back to the platform default when the flag is absent.
    val isFirstRun: Boolean
        get() {
            val self = root.a(strings[85]).asObject()
            val legacy = self.a(strings[35])
            return if (legacy != null) legacy.asBoolean() else CurrentPlatform.isLinux
        }

    val isAutoUpdate: Boolean
        get() {
            return root.a(strings[24]).asBoolean(true)
        }


    val isHidden: Boolean
        get() {
            val enabled = (root.a(strings[6])).asObject().a(strings[34])
            return enabled.asBoolean(false)
        }

    val isNotifying: Boolean
        get() {
            val enabled = (root.a(strings[25])).asObject().a(strings[45])
            return enabled.asBoolean(false)
        }

    fun setHidden(enabled: Boolean) {
        putBoolean(enabled, strings[61], strings[80])
    }

    fun deleteFile(location: String) {
        putString(location)
    }

    fun setDirectory(path: String) {
        putString(path)
    }

    /**
     * When value is true and path equals strings[83], the current instant formatted by
     * timeFormatter is stored instead of a boolean. A false value writes nothing and instead calls
     * f with path on the per-key object under strings[86].
     */
    fun setValue(key: String, path: String, value: Boolean) {
        if (value) {
            if (path == strings[83]) {
                val instant = timeFormatter.format(Instant.now())
                putString(instant)
                return
            }
            putBoolean(value)
            return
        }
        val jsonObject = root.a(strings[86]).asObject().a(key).asObject()
        jsonObject.f(path)
    }

    /**
     * Builds an entry whose strings[74] field holds key and whose strings[21] field holds value.
     * It creates the pathKey list when c() reports it missing, and otherwise adds the entry to the
     * existing list. Unless mandatory is true, nothing is added while the strings[53] object's b()
     * is 0. The object is written back under strings[53] in every case.
     */
    fun addToList(key: String, value: String, mandatory: Boolean = false, pathKey: String = strings[16]) {
        val pathObj = root.a(strings[53]).requireObject()
        if (mandatory || pathObj.b() > 0) {
            val itemObj = buildObject {
                a(strings[74], f4.e(key))
                a(strings[21], f4.e(value))
            }
            if (!pathObj.c(pathKey)) {
                pathObj.a(pathKey, arrayNodeOf(itemObj))
            } else {
                pathObj.a(pathKey).asArray().a(itemObj)
            }
        }
        root.a(strings[53], pathObj)
    }

    /**
     * Returns a position in the strings[69] list followed by the strings[98] list, with each
     * second-list index offset by the first list's b(). For example, a first b() of 3 and a match
     * at index 1 of the second list gives 4. When nothing matches, the result is the sum of both
     * b() values. The second list is matched on strings[71] and strings[57] rather than on the
     * fields addToList writes.
     */
    fun indexOf(name: String, arg: String): Int {
        val pathObj = root.a(strings[53]).asObject()
        var i: Int
        val jsonArray1 = pathObj.a(strings[69]).asArray()
        i = 0
        var len = jsonArray1.b()
        while (i < len) {
            val item = jsonArray1.a(i).asObject()
            if (item.a(strings[74]).asText() == name &&
                item.a(strings[21]).asText() == arg) {
                return i
            }
            ++i
        }
        i = 0
        val jsonArray2 = pathObj.a(strings[98]).asArray()
        len = jsonArray2.b()
        while (i < len) {
            val item = jsonArray2.a(i).asObject()

            if (item.a(strings[71]).asText() == name &&
                item.a(strings[57]).asText() == arg) {
                return i + jsonArray1.b()
            }
            ++i
        }
        return jsonArray1.b() + jsonArray2.b()
    }

    fun setStringFlag(flag: Boolean, value: String) {
        if (flag) {
            putString(value)
            return
        }

        root.a(strings[5]).asObject().f(strings[72])
    }

    /**
     * Matches on the same two fields that addToList and insertIntoList write, so entries added
     * there with this label and value satisfy the predicate.
     */
    fun removeFromList(label: String, value: String, key: String) {
        val jsonArray = root.a(strings[53]).asObject().a(key).asArray()
        jsonArray.removeAll {
            it.asObject().a(strings[74]).asText() == label &&
                it.asObject().a(strings[21]).asText() == value
        }
    }


    /**
     * The entry is inserted directly only when index is at most the list's b(); a larger index
     * falls back to addToList with mandatory set to false, which adds nothing while the
     * strings[53] object's b() is 0.
     */
    fun insertIntoList(name: String, value: String, index: Int, key: String = strings[69]) {
        val jsonArray = root.a(strings[53]).asObject().a(key).asArray()
        if (jsonArray.b() >= index) {
            jsonArray.a(index, buildObject {
                a(strings[74], f4.e(name))
                a(strings[21], f4.e(value))
            })
            return
        }

        addToList(name, value, false, key)
    }


    val items: fR
        get() {
            return root.a(strings[86]).asObject()
        }

    fun getItem(id: String): fR {
        return items.a(id).asObject()
            .a(strings[76]).asObject()
    }

    fun setItemValue(name: String, label: String, value: String) {
        val entry = buildObject {
            a(label, f4.e(value))
        }
        putNode(entry)
    }


    /**
     * Replaces the strings[86] object with one that keeps only entries whose value has a nonzero
     * b() and whose key is not empty.
     */
    fun resetItems() {
        val expanded = items
        val entries = expanded.w()
        val mapped = entries.asSequence()
            .filterNot { it.value.asObject().b() == 0 }
            .filter { it.key.isNotEmpty() }

        val mappedWithCollector = mapped.map { it.key to it.value }

        val newMap = mappedWithCollector.toMap()
        root.a(strings[86], fR(kP.d, newMap.toMutableMap()))
    }

    fun setRootValue(value: String) {
        root.a(strings[89]).asObject().f(value)
    }

    /**
     * Rebuilds the strings[86] object from every entry without filtering, passing each value
     * through asObject.
     */
    fun resetItemsToRaw() {
        val expanded = items
        val entries = expanded.w()

        val mappedWithCollector = entries.asSequence().map { it.key to it.value.asObject() }

        val newMap = mappedWithCollector.toMap()
        root.a(strings[86], fR(kP.d, newMap.toMutableMap()))
    }

    fun removeItem(key: String) {
        val campaign = items.a(key).asObject()
        campaign.f(strings[102])
    }

    fun getTimeout(): Int {
        // Accepts JSON numbers and numeric strings.
        return root.a(strings[92]).asObject().a(strings[40])?.let {
            // A missing entry, or a string that toIntOrNull rejects such as "12a", yields 0.
            if (it.k()) it.u() else it.o()?.toIntOrNull()
        } ?: 0
    }

    val timestamps : Map<String, java.time.Instant>
        get () {
            // Only item keys whose object holds strings[67] are included. A value that fails to
            // parse, including a null from o() that trips the !!, maps to Instant.MIN instead of
            // being dropped.
            val map = getKeys(strings[67]).mapNotNull { s ->
                return@mapNotNull s to run {
                    try {
                        val expanded = this.items.a(s).asObject()
                        val extendedliteral = expanded.a(strings[67])
                        Instant.from(timeFormatter.parse(extendedliteral.o()!!))
                    } catch (except: Throwable) {
                        Instant.MIN
                    }
                }

            }.toMap()

            return map
        }

    val rawRoot: fN?
        get() {
            return root.a(strings[53])
        }


    fun setAutoStart(value: Boolean) {
        putBoolean(value, strings[0], strings[97])
    }


    /**
     * An empty key returns every key of items; any other key keeps only the items whose object
     * reports that key through c().
     */
    fun getKeys(key: String): Set<String> {
        val obj = items
        val keySequence = obj.e().asSequence()
        if (key == "") return keySequence.toSet()
        return keySequence.filter { obj.a(it).asObject().c(key) }.toSet()
    }

    override fun toString() = root.toString()

    val displayName: String
        get() = root.a(strings[51]).asObject().a(strings[9]).asObject().a(strings[68])?.o() ?: ""

    val retries: Int
        get() = root.a(strings[81]).asInt(2)

    val secret: String
        get() {
            return root.a(strings[54]).asObject().a(strings[46]).asObject().a(strings[79]).let {
                return it.asText()
            }
        }


    val uid: String
        get() {
            return root.a(strings[44]).asObject().a(strings[1]).let {
                return it?.o() ?: ""


            }
        }

    val location: String
        get() {
            return (root.a(strings[51])).asObject()
                .a(strings[93])?.o() ?: ""
        }


    val logFile: String
        get () {
            return root.a(strings[73]).asObject().a(strings[20]).asObject().a(strings[91]).let {
                return it.asText()
            }
        }


    fun deleteFile(file: File) {
        putString(file.absolutePath)
    }

    /**
     * Hashes the receipt's UTF-8 bytes with the algorithm named by strings[36] and turns the
     * digest into text with bytesToText. Returns true only if some element of the strings[66]
     * array has o() equal to that text.
     */
    fun isVerified(receipt: String): Boolean {
        val digest = MessageDigest.getInstance(strings[36])
        digest.update(receipt.toByteArray())

        val receiptBytes = bytesToText(digest.digest())
        return  root.a(strings[66]).asArray().find{it.o() == receiptBytes } != null
    }


    val status: StatusInfo
        get() {
            val runningStatus = (root.a(strings[37])).asObject().a(strings[95]).asObject().a(strings[63]).asObject()
            val launcher = runningStatus.a(strings[43])
            var intValue = launcher.asInt(10000)
            // isDebug is read once, so the logged flag and the returned flag cannot differ.
            val enabled = isDebug
            W9.i.b("${strings[7]}$intValue${strings[100]}${enabled}")
            return  StatusInfo(enabled, intValue)
        }

    val isDebug: Boolean
        get() {
            val obj = root.a(strings[56]).asObject()
            return obj.a(strings[32]).asBoolean(true)
        }

    fun setEnabled(enabled: Boolean) {
        putBoolean(enabled, strings[56], strings[70])
    }


    val overridePath: String?
        get() {
            val item = root.a(strings[30]).asObject().a(strings[41])
            val path = item.asText()
            if (path.isEmpty()) return null

            return if (path.startsWith("")) ToolboxPaths2.homeDir.absolutePath + path.substring(1)
            else path
        }


    /**
     * The digest text goes to f on the existing strings[66] array when root reports strings[103]
     * through c(); otherwise a new one-element array is stored under strings[66].
     */
    fun setHash(file: String): Unit {
        val hash = bytesToText(
            MessageDigest.getInstance(strings[77])
                .apply { update(file.toByteArray()) }
                .digest())

         if (root.c(strings[103])) {
             root.a(strings[66]).asArray().f(hash)
             return
         }

        root.a(strings[66], arrayNodeOf(hash))
    }

    /**
     * Any path other than cacheDirPath is passed to putString; the cache path instead calls f on
     * root with strings[96], the same key installPath reads.
     */
    fun clearDirectory(path: String) {
        if (path != ToolboxPaths2.cacheDirPath) {
            putString(path)
            return
        }

        root.f(strings[96])
    }

    private fun putString(contents: String, vararg path: String) {
        putNode(f4.e(contents), *path)
    }


    val isLegacy: Boolean
        get(): Boolean  {
            val jsonObject = root.a(strings[50]).asObject()
            return jsonObject.a(strings[80]).asBoolean()
        }


    private fun putBoolean(value: Boolean, vararg path: String) {
        putNode(fU.b(value), *path)
    }

    /**
     * Walks every key but the last, creating a node with buildObject wherever c() reports the key
     * missing, then stores node under the last key. For example, the path (a, b, c) ensures a and
     * a.b exist and then sets c inside a.b.
     */
    private fun putNode(node: fN, vararg path: String) {
        var current: fR = root
        val lastKey = path.last()
        val subPath = path.take(path.size - 1)

        for (key in subPath) {
            if (!current.c(key)) {
                current.a(key, buildObject())
            }

            current = current.a(key).requireObject()

        }
        current.a(lastKey, node)

    }

    /**
     * When the entry is missing or o() returns null, strings[55] is returned.
     */
    val cdnUrl: String
        get() = root.a(strings[19]).asObject().a(strings[52])?.o()
            ?: strings[55]

    val channel: String
        get() = root.a(strings[19]).asObject().a(strings[27])?.o() ?: ""

    val installPath: String
        get() {
            val pathNode : fN? = root.a(strings[96])
            val rawPath: String = pathNode?.let { it.asText() } ?: ""

            return when {
                // A missing or empty value resolves to the cache directory path.
                rawPath.isEmpty() -> ToolboxPaths2.cacheDirPath
                rawPath.startsWith("") -> ToolboxPaths2.homeDir.absolutePath + rawPath.substring(1)
                else -> rawPath
            }
        }

    /**
     * Two instances are equal only when they have the same runtime class and equal roots, which
     * keeps equals consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Settings

        if (root != other.root) return false

        return true
    }

    override fun hashCode(): Int {
        return root.hashCode()
    }

    val beta: Boolean
        get() {
            val gl = root.a(strings[51]).asObject()
            // A missing entry, or a null from p(), reads as false.
            return gl.a(strings[49])?.p() ?: false
        }

}
