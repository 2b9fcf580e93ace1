/*
 * Keeps all settings in one mutable tree held in root and exposes typed getters and setters that
 * address it through key paths taken from a string table, STRINGS, which is decoded once when the
 * companion object loads. Getters chain lookups on root and supply a fallback value at the end of
 * the chain. Writes either call g or a directly on nodes in the tree, or pass through putString
 * and putBoolean into putNode, which walks a path of branch names down from root. Equality and
 * hash code depend only on root.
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
import org.tinylog.a.W7

/**
 * root is a public var and every member reads or writes through it, so assigning a new root
 * replaces the whole state at once.
 */
class SettingsStore(var root: fR = buildObject()
) {

    companion object {

        // Decoded at class load from the masked data below
        private val STRINGS: Array<String> = buildStrings()

        /**
         * Reads length-prefixed chunks: each chunk's length is the char code just before it,
         * except the first chunk of a run, whose length is fixed. The first run is decoded with
         * seed 6. When it is used up, the cursor resets for a second run decoded with seed 112,
         * and the loop ends when that run is used up. The unchecked cast holds only if count has
         * filled every slot.
         */
        private fun buildStrings(): Array<String> {
            val table = arrayOfNulls<String>(102)
            var count = 0
            var data = ""
            var dataLength = "".length
            // The first chunk is 24 chars long; after that, each new length is read at pos, and
            // pos++ then steps past that length char.
            var chunkLength = '\u0018'.code
            var pos = -1
            outer@ while (true) {
                var seed = 6
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decode(seed, unmask(chunk))
                    // A stage of 0 marks the second run, whose end leaves both loops.
                    if (stage == 0) {
                        table[count++] = decoded
                        pos += chunkLength
                        if (pos < dataLength) {
                            chunkLength = data[pos].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[count++] = decoded
                        pos += chunkLength
                        if (pos < dataLength) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        // pos is set to -1 so that the pos++ below lands on index 0 of the new
                        // data, whose first chunk is 6 chars long.
                        data = ""
                        dataLength = "".length
                        chunkLength = '\u0006'.code
                        pos = -1
                    }
                    seed = 112
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    stage = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only a chunk with fewer than 2 chars is changed: its single char is XORed with 0x49, and
         * longer chunks pass through as they are. A zero-length chunk makes chars[0] throw an
         * index exception.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        /**
         * XORs each char with seed xor a mask chosen by index % 7; for example, index 8 with seed
         * 6 picks mask 57, so that char is XORed with 63. Interning makes equal decoded keys share
         * one instance.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 2
                    1 -> 57
                    2 -> 56
                    3 -> 20
                    4 -> 111
                    5 -> 45
                    else -> 73
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        return root.toString()
    }

    /**
     * Reads an int four levels deep with 10000 passed as the getInt default, pairs it with
     * isNotificationsEnabled, and returns UpdateSettings with the flag first.
     */
    val usageSnapshot: UpdateSettings
        get() {
            val int = root.a(STRINGS[96]).orEmpty.a(STRINGS[46]).orEmpty.a(STRINGS[8]).orEmpty.a(STRINGS[3]).getInt(10000)
            val beta = isNotificationsEnabled
            // Concatenates two table entries with both values and hands the text to W7.i.b.
            W7.i.b(STRINGS[5] + int + STRINGS[65] + beta)
            return UpdateSettings(
                beta,
                int
            )
        }

    /**
     * If any step of the chain yields null, the elvis returns "", so callers never see null; email
     * and token below follow the same rule.
     */
    val ownerName: String
        get() = root.a(STRINGS[18]).orEmpty.a(STRINGS[42])?.o() ?: ""

    val isEnabled: Boolean
        get() = root.a(STRINGS[98]).orEmpty.a(STRINGS[72])?.p() ?: false



    val email: String
        get() = root.a(STRINGS[98]).orEmpty.a(STRINGS[48]).orEmpty.a(STRINGS[75])?.o() ?: ""

    val token: String
        get() = root.a(STRINGS[98]).orEmpty.a(STRINGS[74])?.o() ?: ""

    /**
     * Accepts either node form: if k() is true it takes u(), otherwise it parses o() as text, so
     * "3" gives 3, while "x" or a missing node gives 0.
     */
    val retryCount: Int
        get() {
            val node = root.a(STRINGS[31]).orEmpty.a(STRINGS[21]) ?: return 0
            val value = if (node.k()) node.u() else node.o()?.toIntOrNull()
            return value ?: 0
        }

    val isAutoUpdate: Boolean
        get() = root.a(STRINGS[90]).getBoolean(true)

    val channel: String
        get() = root.a(STRINGS[80]).orEmpty.a(STRINGS[37])?.o() ?: ""

    /**
     * With no stored value, the default follows the host: true on Linux according to
     * OperatingSystem.isLinux().
     */
    val isTelemetryEnabled: Boolean
        get() = root.a(STRINGS[66]).orEmpty.a(STRINGS[73])?.getBoolean() ?: OperatingSystem.isLinux()

    val isProxyEnabled: Boolean
        get() = root.a(STRINGS[10]).orEmpty.a(STRINGS[20]).getBoolean(false)

    /**
     * A null or empty value falls back to the cache root. When the prefix check passes, the first
     * char is dropped and the rest is appended to the home directory's absolute path.
     */
    val installPath: String
        get() {
            val currentPath = root.a(STRINGS[25])?.getString()

            if (currentPath.isNullOrEmpty() ) {
                return AppPaths.getCacheRootAbsolutePath()
            }

            if (currentPath.startsWith("")) {
                return AppPaths.getHomeDir().absolutePath + currentPath.substring(1)
            }
            return currentPath
        }


    val platform: String
        get() = root.a(STRINGS[99]).orEmpty.a(STRINGS[39]).orEmpty.a(STRINGS[36]).getString()

    val version: String
        get() = root.a(STRINGS[41]).orEmpty.a(STRINGS[94]).orEmpty.a(STRINGS[4]).getString()



    /**
     * An empty key returns every name from e() under the entries object. Otherwise it keeps only
     * the names whose child passes d(key). Collecting into a Set merges duplicates.
     */
    fun listKeys(key: String): Set<String> {
        val obj = root.a(STRINGS[51]).orEmpty
        val objectKeys = obj.e().asSequence()
        return if (key == "") objectKeys.toSet()
        else objectKeys.filter { name -> obj.a(name).orEmpty.d(key) }.toSet()
    }

    /**
     * Parses the value under STRINGS[22] with the same formatter that setValue writes with. Any
     * missing or malformed value is caught and mapped to Instant.MIN, so every key that listKeys
     * returns gets an entry.
     */
    fun getTimestamps(): Map<String, Instant> {
        return listKeys(STRINGS[100]).associateWith { path ->
            try {
                Instant.from(getDateFormatter().parse(root.a(STRINGS[51]).orEmpty.a(path).orEmpty.a(STRINGS[22]).o()))
            } catch (t: Throwable) {
                Instant.MIN
            }
        }
    }

    fun getEntries(): fR {
        return root.a(STRINGS[51]).orEmpty
    }

    fun getGroup(uid: String): fR {
        return root.a(STRINGS[69]).orEmpty.a(uid).orEmpty.a(STRINGS[43]).orEmpty
    }

    /**
     * Returns one index across two arrays: matches in the first array count from 0, and matches in
     * the second are offset by the first array's size. For example, with sizes 3 and 2, a match at
     * index 1 of the second gives 4, and no match gives 5. The two arrays compare against
     * different field keys.
     */
    fun indexOfEntry(type: String, cachePath: String): Int {

        val unread = root.a(STRINGS[77]).orEmpty.a(STRINGS[58]).orEmptyArray
        for (i in 0 until unread.b()) {
            val jsonValue = unread.a(i).orEmpty
            if (jsonValue.a(STRINGS[84]).getString() == type && jsonValue.a(STRINGS[56]).getString() == cachePath) {
                return i
            }
        }

        val read = root.a(STRINGS[77]).orEmpty.a(STRINGS[50]).orEmptyArray
        for (i in 0 until read.b()) {
            val jsonValue = read.a(i).orEmpty
            if (jsonValue.a(STRINGS[16]).getString() == type && jsonValue.a(STRINGS[2]).getString() == cachePath) {
                return i + unread.b()
            }
        }
        return unread.b() + read.b()
    }

    /**
     * Hashes the UTF-8 bytes with the algorithm named by STRINGS[70], converts the digest with
     * decodeBytes, and compares it to o() of each array element; an empty array gives false.
     */
    fun containsHash(s: String): Boolean {
        val digest = MessageDigest.getInstance(STRINGS[70])
        digest.update(s.toByteArray(Charsets.UTF_8))
        val hash = decodeBytes(digest.digest())
        return root.a(STRINGS[26]).orEmptyArray.any { trusted -> trusted.o() == hash }
    }

    val limit: Int
        get() = root.a(STRINGS[95]).getInt(2)

    val isNotificationsEnabled: Boolean
        get() = root.a(STRINGS[19]).orEmpty.a(STRINGS[7]).getBoolean(true)

    val isBetaEnabled: Boolean
        get() {
            return root.a(STRINGS[24]).orEmpty.a(STRINGS[33]).getBoolean(false)
        }

    fun removeEntry(key: String) {
        putString(key)
    }

    fun clearAll() {
        root.g(STRINGS[82])
    }

    /**
     * The two trailing strings form the path: the first is the branch and the second is the key
     * that receives the boolean; the next two setters work the same way.
     */
    fun setTelemetry(enabled: Boolean) {
        putBoolean(enabled, STRINGS[96], STRINGS[60])
    }

    fun setBeta(enabled: Boolean) {
        putBoolean(enabled, STRINGS[64], STRINGS[72])
    }

    fun setNotifications(enabled: Boolean) {
        putBoolean(enabled, STRINGS[54], STRINGS[61])
    }

    fun setInstallDir(dir: File) {
        putString(dir.absolutePath)
    }


    fun setLocale(s: String) {
        putString(s)
    }

    /**
     * A path equal to the cache root is not written; root.g(STRINGS[97]) runs instead.
     */
    fun setInstallPath(installPath: String) {
        if(installPath != AppPaths.getCacheRootAbsolutePath())
        {
        putString(installPath)
        return
    }
        root.g(STRINGS[97])
    }

    /**
     * For true with propertyName equal to STRINGS[22], the current time is formatted with
     * getDateFormatter, matching the parse in getTimestamps. For false, propertyName is passed to
     * g on the node at id.
     */
    fun setValue(id: String, propertyName: String, value: Boolean) {
        if (value) {
            if (propertyName == STRINGS[22]) {
                putString(getDateFormatter().format(Instant.now()))
                return
            }
            putBoolean(value)
        } else {
            root.a(STRINGS[51]).orEmpty.a(id).orEmpty.g(propertyName)
        }
    }

    fun setFlag(value: Boolean, type: String) {
        if (value) {
            putString(type)
        } else {
            root.a(STRINGS[67]).orEmpty.g(STRINGS[63])
        }
    }

    /**
     * The node built here holds a single field, cachePath, whose value is type wrapped by f4.f.
     */
    fun addItem(id: String, cachePath: String, type: String) {

        putNode(
            buildObject { obj -> obj.a(cachePath, f4.f(type)) }
        )
    }

    fun removeItem(id: String) {
        root.a(STRINGS[51]).orEmpty.a(id).orEmpty.g(STRINGS[93])
    }

    fun setDownloadDir(path: String) {
        root.a(STRINGS[38]).orEmpty.g(path)
    }

    fun getPlugins(): fN? {
        return root.a(STRINGS[77])
    }

    /**
     * Acts only when remote is true or metadata.b() is above zero. After that, metadata is written
     * back under STRINGS[77] in every case.
     */
    fun addToList(key: String, value: String, remote: Boolean = false, list: String = STRINGS[29]) {
        val metadata = root.a(STRINGS[77]).asObject()
        if (remote || metadata.b() > 0) {
            val obj = buildObject { entry ->
                entry.a(STRINGS[84], f4.f(key))
                entry.a(STRINGS[56], f4.f(value))
            }

            if (!metadata.d(list)) {
                metadata.a(list, arrayOfElements())
            } else {
                metadata.a(list).orEmptyArray.a(obj)
            }
        }
        root.a(STRINGS[77], metadata)
    }

    /**
     * A position up to the current size, for example 3 in a list of 3, inserts in place. A larger
     * position delegates to addToList with remote set to false, so its size gate applies.
     */
    fun insertIntoList(key: String, value: String, position: Int, list: String = STRINGS[58]) {
        val unreads = root.a(STRINGS[77]).orEmpty.a(list).orEmptyArray
        if (unreads.b() >= position) {
            val obj = buildObject { entry ->
                entry.a(STRINGS[84], f4.f(key))
                entry.a(STRINGS[56], f4.f(value))
            }
            unreads.a(position, obj)
        } else {
            addToList(key, value, false, list)
        }
    }

    /**
     * Rebuilds the entries object from w(), keeping only non-null values that are fR nodes, and
     * stores it under STRINGS[51] as a new fR with kP.d.
     */
    fun compactEntries() {
        val compactedEntries = root.a(STRINGS[51]).orEmpty.w().asSequence()
            .filterNot { it.value == null }
            .filter { it.value is fR }
            .map { it.key to it.value }
            .toMap()
        root.a(STRINGS[51], fR(kP.d, compactedEntries.toMutableMap()))
    }

    /**
     * Same rebuild with no filter; toMap keeps the last value for a repeated key.
     */
    fun compactList() {
        val iterator = root.a(STRINGS[51]).orEmpty.w()
        val compacted = iterator.asSequence()
            .map { it.key to it.value }
            .toMap()
        root.a(STRINGS[51], fR(kP.d, compacted.toMutableMap()))
    }

    /**
     * Removes elements whose STRINGS[84] field equals value and whose STRINGS[56] field equals
     * entryType.
     */
    fun removeFromList(value: String, entryType: String, list: String) {
        root.a(STRINGS[77]).orEmpty.a(list).orEmptyArray
            .removeAll { entry ->
                entry.orEmpty.a(STRINGS[84]).getString() == value &&
                    entry.orEmpty.a(STRINGS[56]).getString() == entryType
            }
    }

    /**
     * Uses the same digest and decodeBytes steps as containsHash, but takes the algorithm name
     * from STRINGS[85].
     */
    fun addHash(s: String) {
        val digest = MessageDigest.getInstance(STRINGS[85])
        digest.update(s.toByteArray(Charsets.UTF_8))
        val hash = decodeBytes(digest.digest())
        if (root.d(STRINGS[45])) {
            root.a(STRINGS[26]).orEmptyArray.g(hash)
        } else {
            root.a(STRINGS[26], arrayOfStrings())
        }
    }

    /**
     * An empty value returns null, unlike installPath, which falls back to the cache root;
     * otherwise it applies the same home-directory rewrite.
     */
    val customPath: String?
        get() {
            val customPath =
                root.a(STRINGS[15]).orEmpty.a(STRINGS[1]).getString()

            if (customPath.isEmpty()) {
                return null
            }

            if (customPath.startsWith("")){
                return AppPaths.getHomeDir().absolutePath + customPath.substring(1)

            }

            return customPath
        }

    val isAnalyticsEnabled: Boolean
        get() {
            return root.a(STRINGS[53]).orEmpty.a(STRINGS[17]).getBoolean()
        }

    /**
     * Wraps the value with f4.f, and putBoolean below wraps with fU.b, before both delegate to
     * putNode.
     */
    private fun putString(value: String, vararg path: String) {
        putNode(f4.f(value), *path)
    }

    private fun putBoolean(value: Boolean, vararg path: String) {
        putNode(fU.b(value), *path)
    }

    /**
     * The last path element is the key and the others are branches walked from root. A branch that
     * fails d is given a fresh buildObject() before the walk descends into it through asObject.
     * The path needs at least one element, because last() throws NoSuchElementException on an
     * empty array.
     */
    private fun putNode(value: fN, vararg path: String) {
        val key = path.last()
        val branchPath = path.dropLast(1)

        var current = root
        for (branch in branchPath) {
            if (!current.d(branch)) {
                current.a(branch, buildObject())
            }
            current = current.a(branch).asObject()
        }
        current.a(key, value)
    }

    /**
     * Comparing javaClass means that a subclass instance never equals a SettingsStore, even when
     * the roots match.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SettingsStore

        if (root != other.root) return false

        return true
    }

    /**
     * Matches equals by hashing only root.
     */
    override fun hashCode(): Int {
        return root.hashCode()
    }
}
