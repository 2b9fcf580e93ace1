/*
 * Wraps one mutable tree of fR/fN nodes and exposes typed reads and writes of settings kept at
 * nested keys, with every key taken from the companion's string table. Getters walk the tree with
 * chained lookups and fall back to fixed defaults or platform values when a leaf is absent.
 * Boolean and string setters funnel into the private setValue overloads, which create any missing
 * intermediate objects before storing the leaf. The list helpers keep arrays of two-field objects
 * that indexOfEntry, insertEntry and removeEntries search by those fields. Equality, hashing and
 * text form all delegate to the wrapped tree.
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
import org.tinylog.a.W8

/**
 * The no-argument constructor starts from an empty object node, and the secondary one adopts the
 * given tree by reference, so two instances built from one tree see each other's writes.
 */
class State() {
    /**
     * Every getter and setter reads this field at call time, so replacing it changes all later
     * results.
     */
    var store: fR = objectNode()

    constructor(store: fR) : this() {
        this.store = store
    }

    /**
     * Reads the limit and the debug flag, logs both, then packs them; with no stored limit the
     * value is whatever getInt returns when given 10000 as its default.
     */
    val snapshot: UpdateSettings
        get() {
            val retryLimit = store.a(strings[81]).asObject().a(strings[57]).asObject().a(strings[46]).asObject()
                .a(strings[100]).getInt(10000)
            // Reuses the isDebugLogging getter so both places share its default of true.
            val isDebug = isDebugLogging
            val s = "${strings[50]}$retryLimit${strings[27]}$isDebug"
            W8.i.b(s)
            return UpdateSettings(isDebug, retryLimit)
        }

    val accountName: String
        get() = store.a(strings[98]).asObject().a(strings[72])?.o() ?: ""

    val isEnabled: Boolean
        get() = store.a(strings[0]).asObject().a(strings[73])?.p() ?: false

    val channel: String
        get() = store.a(strings[0]).asObject().a(strings[42]).asObject().a(strings[41])?.o() ?: ""

    val installDir: String
        get() = store.a(strings[0]).asObject().a(strings[33])?.o() ?: ""

    // Accepts the value either as a number or as numeric text
    val retryLimit: Int
        get() = store.a(strings[9]).asObject().a(strings[75])?.let { node ->
            if (node.k()) node.u() else node.o()?.toIntOrNull()
        } ?: 0

    /**
     * Passes true to getBoolean, unlike most other flags here, which pass false.
     */
    val isAutoUpdate: Boolean
        get() = store.a(strings[69]).getBoolean(true)

    val language: String
        get() = store.a(strings[36]).asObject().a(strings[19])?.o() ?: ""

    /**
     * When the nested lookup yields null, the value comes from
     * PlatformInfo.defaultTelemetryEnabled() instead of a fixed constant.
     */
    val isTelemetryEnabled: Boolean
        get() = store.a(strings[36]).asObject().a(strings[88])?.getBoolean()
            ?: PlatformInfo.defaultTelemetryEnabled()

    /**
     * Unlike the other string getters, this one falls back to a table entry instead of the empty
     * string.
     */
    val theme: String
        get() = store.a(strings[28]).asObject().a(strings[54])?.o() ?: strings[17]

    val isFirstRun: Boolean
        get() = store.a(strings[91]).asObject().a(strings[76]).getBoolean(false)

    val downloadDir: String
        get() {
            var dir = store.a(strings[64])?.getString()

            // A missing or empty stored value yields AppPaths.defaultDownloadDir(), the same value
            // clearFolder compares against.
            return if (dir.isNullOrEmpty()) {
                AppPaths.defaultDownloadDir()
            } else if (dir.startsWith("")) {
                "${AppPaths.baseDirectory().absolutePath}${dir.substring(1)}"
            } else {
                dir
            }
        }

    val apiUrl: String
        get() = store.a(strings[77]).asObject().a(strings[90]).asObject().a(strings[83]).getString()

    /**
     * Shares both parent keys with apiUrl and differs only in the leaf key.
     */
    val cdnUrl: String
        get() = store.a(strings[77]).asObject().a(strings[90]).asObject().a(strings[56]).getString()

    /**
     * An empty field returns every key of the object; otherwise only keys whose child object
     * returns true from d(field) are kept.
     */
    fun listKeys(field: String): Set<String> {
        val obj = store.a(strings[82]).asObject()
        val keySerq = obj.e().asSequence()
        return if (field == "") {
            keySerq.toSet()
        } else {
            keySerq.filter { key ->
                obj.a(key).asObject().d(field)
            }.toSet()
        }
    }

    val timestamps: Map<String, Instant>
        get() = listKeys(strings[66]).associateWith {
            // Any throwable from the lookup or the parse maps only that key to Instant.MIN, so one
            // bad entry never fails the whole map.
            try {
                Instant.from(
                    FileUtils.timestampFormatter().parse(
                        store.a(strings[12]).asObject().a(it).asObject().a(strings[66]).o()
                    )
                )
            } catch (e: Throwable) {
                Instant.MIN
            }
        }

    fun getRoot(): fR = store.a(strings[12]).asObject()

    fun getList(listName: String): fR = store.a(strings[12]).asObject().a(listName).asObject().a(strings[40]).asObject()

    // Position of the matching entry across both lists, or the combined size when absent
    fun indexOfEntry(name: String, value: String): Int {
        // Indices in the first array are returned unchanged, while indices in the second are
        // offset by the first array's b(). The two arrays compare different pairs of field keys.
        val first = store.a(strings[29]).asObject().a(strings[79]).asArray()
        for (i in 0 until first.b()) {
            val entry = first.a(i).asObject()
            if (entry.a(strings[101]).getString() == name && entry.a(strings[32]).getString() == value) {
                return i
            }
        }
        val second = store.a(strings[29]).asObject().a(strings[49]).asArray()
        for (i in 0 until second.b()) {
            val entry = second.a(i).asObject()
            if (entry.a(strings[52]).getString() == name && entry.a(strings[68]).getString() == value) {
                // Example: if the first array's b() is 3 and a match sits at index 1 of the
                // second, the result is 4. If there is no match and the second array's b() is 2,
                // the result is 5.
                return i + first.b()
            }
        }
        return first.b() + second.b()
    }

    /**
     * Stored value, with 2 passed as the default.
     */
    val threads: Int
        get() = store.a(strings[61]).getInt(2)

    val isDebugLogging: Boolean
        get() = store.a(strings[81]).asObject().a(strings[44]).getBoolean(true)

    val isBeta: Boolean
        get() = store.a(strings[95]).asObject().a(strings[23]).getBoolean(false)

    fun containsChecksum(sum: String): Boolean {
        // The algorithm name comes from the table, and equality is plain string comparison against
        // the hex text of the digest.
        val hasher = MessageDigest.getInstance(strings[87])
        hasher.update(sum.toByteArray())
        val hash = FileUtils.toHexString(hasher.digest())
        return store.a(strings[62]).asArray().any { it.o() == hash }
    }

    fun setChecksum(sum: String) {
        val hasher = MessageDigest.getInstance(strings[3])
        hasher.update(sum.toByteArray())
        val hashString = FileUtils.toHexString(hasher.digest())

        // When d returns true for this key, the new hash goes to the existing array. Otherwise a
        // fresh one-element array is stored under that key.
        if (store.d(strings[59])) {
            store.a(strings[62]).asArray().g(hashString)
            return
        }
        store.a(strings[62], stringArrayNode(hashString))
    }

    fun removeSetting(version: String) {
        setValue(version)
    }

    fun clearToken() {
        // Uses the same top-level key that accountName reads from.
        store.g(strings[98])
    }

    fun setAutoUpdate(y: Boolean) {
        // Each boolean setter writes a two-key path, creating the parent object if it is absent.
        setValue(y, strings[65], strings[14])
    }

    fun setTelemetry(y: Boolean) {
        setValue(y, strings[16], strings[85])
    }

    fun setBeta(beta: Boolean) {
        setValue(beta, strings[53], strings[86])
    }

    fun removeFile(session: File) {
        setValue(session.absolutePath)
    }

    fun removeSection(version: String) {
        setValue(version)
    }

    fun clearFolder(dir: String) {
        // Only a directory that differs from the default is stored; the default instead has g
        // applied to the key that downloadDir reads.
        if (dir != AppPaths.defaultDownloadDir())
            setValue(dir)
        else
            store.g(strings[64])
    }

    fun setEntry(list: String, value: String, first: Boolean) {
        if (first) {
            // With first set, this writes either the current time, formatted by the same formatter
            // timestamps parses with, or the boolean itself, and returns early.
            if (value == strings[34]) {
                setValue(FileUtils.timestampFormatter().format(Instant.now()))
            } else {
                setValue(first)
            }
            return
        }
        store.a(strings[12]).asObject().a(list).asObject().g(value)
    }

    fun setFlag(flag: Boolean, version: String) {
        if (flag)
            setValue(version)
        else
            store.a(strings[39]).asObject().g(strings[80])
    }

    fun setProperty(version: String, key: String, value: String) {
        // Builds the same two-field object shape that indexOfEntry's first array and addEntry use.
        setValue(objectNode {
            a(strings[101], f4.f(key))
            a(strings[32], f4.f(value))
        })
    }

    fun clearKey(version: String) {
        store.a(strings[12]).asObject().a(version).asObject().g(strings[67])
    }

    fun clearList(version: String) {
        store.a(strings[29]).asObject().g(version)
    }

    fun getLogDirectory(): fN? = store.a(strings[29])

    fun addEntry(list: String, value: String, first: Boolean = false, version: String = strings[20]) {
        // requireObject is called on the node under one key, but the result is written back under
        // another key at the end.
        val lists = store.a(strings[4]).requireObject()
        // An entry is appended only when first is true or lists.b() is positive.
        if (first || lists.b() > 0) {
            val toAdd = objectNode {
                a(strings[101], f4.f(list))
                a(strings[32], f4.f(value))
            }
            // Creates the array under version the first time it is needed, so appending never hits
            // a missing node.
            if (!lists.d(version))
                lists.a(version, arrayNode())
            lists.a(version).asArray().a(toAdd)
        }
        // Runs whether or not an entry was appended.
        store.a(strings[29], lists)
    }

    fun removeEntries(list: String, version: String, value: String) {
        // The list argument is compared with the first field and the version argument with the
        // second, and every matching entry is removed.
        store.a(strings[29]).asObject().a(value).asArray().removeAll { entry ->
            entry.asObject().a(strings[101]).getString() == list &&
                entry.asObject().a(strings[32]).getString() == version
        }
    }

    fun insertEntry(version: String, list: String, index: Int, value: String = strings[79]) {
        val array = store.a(strings[29]).asObject().a(value).asArray()
        // Any index up to and including b() inserts at that position. For example, with b() of 3,
        // index 3 inserts while index 5 falls through to addEntry.
        if (array.b() >= index) {
            array.a(index, objectNode {
                a(strings[101], f4.f(version))
                a(strings[32], f4.f(list))
            })
            return
        }
        addEntry(version, list, false, value)
    }

    fun transformEntries() {
        // Keeps only children whose b() is nonzero and that answer d for the key that timestamps
        // parses, then replaces the whole object with a new one.
        val valid = store.a(strings[12]).asObject().w().asSequence()
            .filterNot { it.value.asObject().b() == 0 }
            .filter { it.value.asObject().d(strings[66]) }
            .map { it.key to it.value }
            .toMap()
        store.a(strings[12], fR(kP.d, valid.toMutableMap()))
    }

    fun filterEntries() {
        // Copies every child unchanged into a new node of the same kind, replacing the stored
        // object.
        val valid = store.a(strings[12]).asObject().w().asSequence()
            .map { it.key to it.value }
            .toMap()
        store.a(strings[12], fR(kP.d, valid.toMutableMap()))
    }

    val customDirectory: String?
        get() {
            val path = store.a(strings[25]).asObject().a(strings[18]).getString()
            // An empty stored path maps to null instead of a default directory.
            return if (path.isEmpty()) {
                null
            } else if (path.startsWith("")) {
                "${AppPaths.baseDirectory().absolutePath}${path.substring(1)}"
            } else {
                path
            }
        }

    val isOptedIn: Boolean
        get() = store.a(strings[37]).asObject().a(strings[85]).getBoolean()

    private fun setValue(value: String, vararg path: String) {
        setValue(f4.f(value), *path)
    }

    private fun setValue(value: Boolean, vararg path: String) {
        setValue(fU.c(value), *path)
    }

    // Walks the path, creating missing objects, and stores the value under the last key
    private fun setValue(value: fN, vararg path: String) {
        // The path must hold at least one key, because last() on an empty array throws.
        val key = path.last()
        // Folds from the root: each prefix key gets an empty object if it is missing, then the
        // walk descends. For path (a, b, c), it ensures a and a.b exist, then sets c on a.b.
        path.take(path.size - 1).fold(store) { node, part ->
            if (!node.d(part)) node.a(part, objectNode())
            node.a(part).requireObject()
        }.a(key, value)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as State

        // Two instances are equal exactly when their trees are equal, matching hashCode.
        if (store != other.store) return false

        return true
    }

    override fun hashCode(): Int {
        return store.hashCode()
    }

    override fun toString(): String {
        return store.toString()
    }

    private companion object {
        val strings: Array<String>

        // Decodes the encoded string table
        init {
            // Fills 104 slots in order. Each run of chunk characters becomes one entry, and the
            // character after a run gives the next run's length. When the first block is used up,
            // the loop switches once to a second block with a new seed, then stops.
            val table = arrayOfNulls<String>(104)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 5
            var pos = -1
            var seed = 55
            var lastPart = false
            while (true) {
                pos++
                table[count++] = decode(seed, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].toInt()
                    continue
                }
                if (lastPart) break
                data = ""
                length = data.length
                chunk = '*'.toInt()
                pos = -1
                seed = 73
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character runs get an extra xor with 0x43 before the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x43).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by index and is combined with the seed
                // before the xor.
                val mask = when (i % 7) {
                    0 -> 117
                    1 -> 6
                    2 -> 27
                    3 -> 90
                    4 -> 79
                    5 -> 42
                    else -> 67
                }
                chars[i] = (chars[i].toInt() xor (seed xor mask)).toChar()
            }
            // Interning makes equal table entries share one String instance.
            return String(chars).intern()
        }
    }
}
