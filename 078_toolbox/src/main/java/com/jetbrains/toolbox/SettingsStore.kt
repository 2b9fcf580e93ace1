/*
 * Wraps one root value built by JsonDsl and exposes typed getters and setters over keyed parts of
 * it. Every key is an entry of the companion's strings table, so each accessor depends on the
 * index order that buildStrings produces. Getters wrap each level with JsonDsl.asObject or asArray
 * and end in a JsonDsl getter or an elvis default. Setters go through putValue or putFlag into
 * putNode, which creates missing intermediate objects along a vararg path; other mutators call g
 * or a on root or on its children directly. Equality and hashing use root alone.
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

class SettingsStore {
    /**
     * Starts as a fresh JsonDsl.buildObject() unless the secondary constructor supplies one;
     * equals and hashCode depend only on this field.
     */
    var root = JsonDsl.buildObject()

    constructor()

    constructor(root: fR) {
        this.root = root
    }

    override fun toString(): String = root.toString()

    /**
     * Reads the version four levels deep, passing 10000 as the default to JsonDsl.getInt, and
     * pairs it with the flag from isAnalyticsEnabled.
     */
    fun loadStatus(): UpdateSettings {
        val currentVersion = JsonDsl.getInt(
            JsonDsl.asObject(
                JsonDsl.asObject(
                    JsonDsl.asObject(
                        root.a(strings[43])
                    ).a(strings[101])
                ).a(strings[94])
            ).a(strings[32]), 10000
        )

        // Uses the same key path and default (true) as isAnalyticsEnabled, so the two settings
        // cannot differ.
        val receiveUpdatesForMinorVersions = isAnalyticsEnabled()
        W7.i.b(strings[25] + currentVersion + strings[60] + receiveUpdatesForMinorVersions)
        return UpdateSettings(receiveUpdatesForMinorVersions, currentVersion)
    }

    fun getUserToken() = JsonDsl.asObject(root.a(strings[61])).a(strings[63])?.o() ?: ""

    fun isFlagSet() = JsonDsl.asObject(root.a(strings[85])).a(strings[62])?.p() ?: false

    fun getLocation(): String =
        JsonDsl.asObject(JsonDsl.asObject(root.a(strings[71])).a(strings[6])).a(strings[31])?.o() ?: ""

    fun getDirectory() = JsonDsl.asObject(root.a(strings[71])).a(strings[78])?.o() ?: ""
    /**
     * Branches on k(): it either takes u() or parses o() with toIntOrNull. For example, "12" gives
     * 12, while "12a", or a null anywhere in the safe-call chain, gives 0.
     */
    fun getCount() = JsonDsl.asObject(root.a(strings[71])).a(strings[45])
        ?.let { if (it.k()) it.u() else it.o()?.toIntOrNull() }
        ?: 0

    fun isAutoUpdate() = JsonDsl.getBoolean(root.a(strings[95]), true)
    fun getLocale() = JsonDsl.asObject(root.a(strings[98])).a(strings[53])?.o() ?: ""
    /**
     * When the inner value is null, the default comes from PlatformInfo.instance.isLinux, so it
     * varies by platform instead of being a constant.
     */
    fun isRecording() =
        JsonDsl.asObject(root.a(strings[35])).a(strings[59])?.let { JsonDsl.getBoolean(it) } ?: PlatformInfo.instance.isLinux
    fun isMinimized() = JsonDsl.getBoolean(JsonDsl.asObject(root.a(strings[26])).a(strings[44]), false)

    fun getDataPath(): String {
        val dataPath =
            root.a(strings[38])?.let { JsonDsl.getString(it) }

        // A null or empty stored path falls back to the config directory, the same value that
        // setDataPath checks before deciding to remove the key.
        if (dataPath.isNullOrEmpty()) {
            return AppPaths.instance.configDirAbsolutePath
        } else {
            return if (dataPath.startsWith("")) {
                AppPaths.instance.homeDir.absolutePath + dataPath.substring(1)
            } else dataPath
        }
    }

    fun getProductVersion(): String =
        JsonDsl.getString(JsonDsl.asObject(JsonDsl.asObject(root.a(strings[29])).a(strings[97])).a(strings[23]))

    fun getProductName(): String =
        JsonDsl.getString(JsonDsl.asObject(JsonDsl.asObject(root.a(strings[29])).a(strings[97])).a(strings[67]))

    //指定のフィールドを持つセクションのキーを取得する
    fun getKeysHaving(name: String): Set<String> {
        val section = JsonDsl.asObject(root.a(strings[18]))
        val keys = section.e().asSequence()
        // An empty name returns every key of the section. Any other name keeps only the keys whose
        // child, wrapped by JsonDsl.asObject, passes d(name).
        return if (name == "") keys.toSet() else keys.filter { JsonDsl.asObject(section.a(it)).d(name) }.toSet()
    }

    /**
     * Each selected key maps to its stored time, parsed with FileUtils.dateFormatter. A Throwable
     * from the lookup or the parse maps only that key to Instant.MIN, so one bad entry does not
     * stop the rest.
     */
    fun getTimestamps(): Map<String, Instant> {
        val names = getKeysHaving(strings[13])
        return names.associateWith { name ->
            try {
                Instant.from(FileUtils.dateFormatter.parse(JsonDsl.asObject(JsonDsl.asObject(root.a(strings[18])).a(name)).a(strings[46]).o()))
            } catch (e: Throwable) {
                Instant.MIN
            }
        }
    }

    fun getSection(): fR {
        return JsonDsl.asObject(root.a(strings[18]))
    }

    fun getSubsection(name: String): fR {
        val section = JsonDsl.asObject(JsonDsl.asObject(root.a(strings[40])).a(name))
        return JsonDsl.asObject(section.a(strings[4]))
    }

    /**
     * Treats the built-in list and the user list as one sequence, with built-in entries first, and
     * each list is matched on its own pair of keys. For example, if builtIn.b() is 3 and user
     * entry 1 matches, the result is 4; if nothing matches and user.b() is 2, the result is 5, one
     * past the last position.
     */
    fun indexOf(engine: String, type: String): Int {
        val builtIn = JsonDsl.asArray(
            JsonDsl.asObject(root.a(strings[86])).a(strings[68])
        )

        for (i in 0 until builtIn.b()) {
            val entry = JsonDsl.asObject(builtIn.a(i))
            if (JsonDsl.getString(entry.a(strings[79])) == engine && JsonDsl.getString(entry.a(strings[74])) == type) {
                return i
            }
        }

        val user = JsonDsl.asArray(
            JsonDsl.asObject(root.a(strings[86])).a(strings[15])
        )

        for (i in 0 until user.b()) {
            val entry = JsonDsl.asObject(user.a(i))
            if (JsonDsl.getString(entry.a(strings[5])) == engine && JsonDsl.getString(entry.a(strings[90])) == type) {
                return i + builtIn.b()
            }
        }

        return builtIn.b() + user.b()
    }

    /**
     * Hashes the value's UTF-8 bytes with the algorithm named in the strings table, hex-encodes
     * the digest with FileUtils.toHex, and compares the result against o() of each element.
     */
    fun isHashListed(value: String): Boolean {
        val digest = MessageDigest.getInstance(strings[73]).apply { update(value.toByteArray()) }
        val hash = FileUtils.toHex(digest.digest())
        return JsonDsl.asArray(root.a(strings[99])).any { it.o() == hash }
    }

    fun getRetryCount() = JsonDsl.getInt(root.a(strings[75]), 2)
    fun isAnalyticsEnabled() = JsonDsl.getBoolean(JsonDsl.asObject(root.a(strings[43])).a(strings[72]), true)
    fun isBetaEnabled() = JsonDsl.getBoolean(JsonDsl.asObject(root.a(strings[82])).a(strings[19]), false)
    fun setString(path: String) = putValue(path)

    fun clearChannel() {
        // Uses the same key that getUserToken reads.
        root.g(strings[61])
    }

    /**
     * These setters pass two path parts, so putNode creates the first part as an intermediate
     * object when it is absent.
     */
    fun setSyncEnabled(enabled: Boolean) = putFlag(enabled, strings[39], strings[52])
    fun setTelemetry(enabled: Boolean) = putFlag(enabled, strings[12], strings[89])
    fun setAutoStart(enabled: Boolean) = putFlag(enabled, strings[92], strings[58])

    fun setInstallDir(directory: File) = putValue(directory.absolutePath)

    fun setLocation(path: String) = putValue(path)

    //データパスを格納する
    fun setDataPath(path: String) {
        // Removing the key instead of storing the default lets getDataPath reach its
        // configDirAbsolutePath fallback again.
        if (path != AppPaths.instance.configDirAbsolutePath) {
            putValue(path)
        } else {//デフォルトのデータパスの場合は、保存済みのデータパスを削除する
            root.g(strings[38])
        }
    }

    //セクションの値を設定または削除する
    fun setNodeValue(section: String, target: String, value: Boolean) {
        // For a true value, the target at strings[46] gets the current time, formatted with the
        // same FileUtils.dateFormatter that getTimestamps parses with; any other target gets a
        // flag. For false, the target is removed from the named section.
        if (value) {
            if (target == strings[46]) {
                putValue(FileUtils.dateFormatter.format(Instant.now()))
            } else {
                putFlag(value)
            }
        } else {
            val sectionData = JsonDsl.asObject(root.a(strings[18]))
            JsonDsl.asObject(sectionData.a(section)).g(target)
        }
    }

    fun setFlag(child: Boolean, parent: String) {
        if (child) {
            putValue(parent)
        } else {
            JsonDsl.asObject(root.a(strings[17])).g(strings[76])
        }
    }

    fun setProperty(section: String, path: String, value: String) = putNode(JsonDsl.buildObject { a(path, f4.f(value)) })

    fun removeSection(name: String) {
        JsonDsl.asObject(JsonDsl.asObject(root.a(strings[18])).a(name)).g(strings[83])
    }

    //エントリを削除する
    fun removeEntry(type: String) {
        JsonDsl.asObject(root.a(strings[86])).g(type)
    }
    //オプションを得る
    fun getOptions() = root.a(strings[86])

    /**
     * The new entry object uses the same two keys that indexOf matches for built-in entries. The
     * config object is then written at strings[86], the key that getOptions, indexOf and
     * removeMatching read.
     */
    fun addEntry(extension: String, type: String, full: Boolean = false, origin: String = strings[68]) {
        val config = JsonDsl.toObject(root.a(strings[87]))

        if (full || config.b() > 0) {
            val value = JsonDsl.buildObject { a(strings[79], f4.f(extension)); a(strings[74], f4.f(type)) }
            if (!config.d(origin)) {
                config.a(origin, JsonDsl.arrayOf())
            } else {
                JsonDsl.asArray(config.a(origin)).a(value)
            }
        }

        root.a(strings[86], config)
    }

    fun removeMatching(engine: String, type: String, origin: String) {
        // removeAll drops every element matching both fields, so duplicates are removed together.
        JsonDsl.asArray(JsonDsl.asObject(root.a(strings[86])).a(origin)).removeAll {
            JsonDsl.getString(JsonDsl.asObject(it).a(strings[79])) == engine &&
                JsonDsl.getString(JsonDsl.asObject(it).a(strings[74])) == type
        }
    }

    fun insertEntry(extension: String, type: String, index: Int, origin: String = strings[16]) {
        val queue = JsonDsl.asArray(JsonDsl.asObject(root.a(strings[86])).a(origin))
        // For example, when queue.b() is 3, index 5 goes to addEntry with the same origin, while
        // index 3 is inserted directly.
        if (queue.b() < index) {
            addEntry(extension, type, origin = origin)
            return
        }

        queue.a(index, JsonDsl.buildObject { a(strings[79], f4.f(extension)); a(strings[74], f4.f(type)) })
    }

    //条件に合わないセクションを取り除く
    fun pruneEntries() {
        // Keeps only entries with a non-empty key and a non-null value, then builds a new fR from
        // kP.d and a mutable copy and stores it back under the same key.
        val reduced = JsonDsl.asObject(root.a(strings[18])).w().asSequence()
            .filterNot { it.key.isEmpty() }
            .filter { it.value != null }
            .map { it.key to it.value }
            .toMap()
        root.a(strings[18], fR(kP.d, reduced.toMutableMap()))
    }

    //セクションを作り直す
    fun filterEntries() {
        // Copies every entry without filtering, so the section becomes a new mutable map with the
        // same content.
        val filtered = JsonDsl.asObject(root.a(strings[18])).w().asSequence()
            .map { it.key to it.value }
            .toMap()
        root.a(strings[18], fR(kP.d, filtered.toMutableMap()))
    }


    fun registerHash(value: String) {
        // The digest is hex-encoded the same way as in isHashListed, but the algorithm name comes
        // from a different strings index.
        val digest = MessageDigest.getInstance(strings[37]).apply { update(value.toByteArray()) }
        val hash = FileUtils.toHex(digest.digest())
        if (root.d(strings[64])) {
            JsonDsl.asArray(root.a(strings[99])).g(hash)
        } else {
            root.a(strings[99], JsonDsl.arrayOfStrings())
        }
    }

    fun getOverridePath(): String? {
        val path = JsonDsl.getString(JsonDsl.asObject(root.a(strings[57])).a(strings[55]))
        // An empty result becomes null, unlike the other string getters, which return their
        // default directly.
        return if (path.isEmpty()) {
            null
        } else if (path.startsWith("")) {
            AppPaths.instance.homeDir.absolutePath + path.substring(1)
        } else path
    }

    fun isAutoInstall() = JsonDsl.getBoolean(
        JsonDsl.asObject(root.a(strings[47])).a(strings[89])
    )

    private fun putValue(value: String, vararg path: String) {
        putNode(f4.f(value), *path)
    }

    private fun putFlag(flag: Boolean, vararg path: String) {
        putNode(fU.b(flag), *path)
    }

    /**
     * The path must hold at least one element, because last() throws NoSuchElementException on an
     * empty vararg. For example, the path ("a", "b", "c") makes sure a and a.b exist, then sets c
     * on a.b.
     */
    private fun putNode(childNode: fN, vararg path: String) {
        val leaf = path.last()
        var currentNode = root

        //途中のセクションがなければ作成する
        for (sectionOfTargetNode in path.take(path.size - 1)) {
            if (!currentNode.d(sectionOfTargetNode)) {
                currentNode.a(sectionOfTargetNode, JsonDsl.buildObject())
            }
            currentNode = JsonDsl.toObject(currentNode.a(sectionOfTargetNode))
        }
        currentNode.a(leaf, childNode)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass means a subclass instance never equals a SettingsStore, which keeps
        // equals consistent with hashCode.
        if (javaClass != other?.javaClass) return false

        other as SettingsStore

        if (root != other.root) return false

        return true
    }

    override fun hashCode(): Int {
        return root.hashCode()
    }

    companion object {
        /**
         * Built once when the companion is initialised. Every key lookup in the class indexes into
         * this array, so the order of its entries must not change.
         */
        private val strings: Array<String> = buildStrings()

        //長さ付きの断片を二つのブロックから順に復号する
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            // The result has 102 slots, and the final unchecked cast assumes every slot has been
            // filled.
            val result = arrayOfNulls<String>(102)

            var m = 0
            var input = ""
            var input_len = input.length
            var e = 24
            var c = -1
            var my_idx = 5
            var lastBlock = false

            while (true) {
                // c starts at -1, so the first fragment begins at position 0. After c += e, c
                // points at the character whose code gives the next fragment's length. For
                // example, with e = 24, characters 0 to 23 are read and position 24 holds the next
                // length.
                c += 1
                result[m] = input_opt(my_idx, input.substring(c, c + e))
                m += 1
                c += e

                if (c < input_len) {
                    e = input[c].code
                    continue
                }

                // Once the first block runs out, the loop switches once to the second block with
                // its own starting length and key, and stops when that block runs out too.
                if (lastBlock) {
                    break
                }

                input = ""
                input_len = input.length
                e = 10
                c = -1
                my_idx = 38
                lastBlock = true
            }

            return result as Array<String>
        }

        /**
         * XORs each character with opt_val XORed with a seven-entry table chosen by step % 7, so
         * step 9 uses the same entry as step 2. The result is interned.
         */
        private fun input_opt(opt_val: Int, input_str: String): String {
            val gotta_decode = input_str.toCharArray()

            // A one-character fragment gets an extra XOR with 101 before the loop, so its
            // character is transformed twice.
            if (gotta_decode.size < 2) {
                gotta_decode[0] = (gotta_decode[0].code xor 101).toChar()
            }

            var step = 0

            while (gotta_decode.size > step) {
                val split = gotta_decode[step]
                val op = when (step % 7) {
                    0 -> 118
                    1 -> 98
                    2 -> 2
                    3 -> 122
                    4 -> 13
                    5 -> 96
                    else -> 101
                }

                gotta_decode[step] = (split.code xor (opt_val xor op)).toChar()

                step += 1
            }

            val decoded = String(gotta_decode)
            return decoded.intern()
        }
    }
}
