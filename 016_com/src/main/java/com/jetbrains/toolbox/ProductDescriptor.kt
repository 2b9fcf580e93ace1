/*
 * Wraps a structured node tree and exposes a product's fields as computed properties that re-read
 * the backing node on every access, so nothing is cached and edits to the node show through
 * immediately. Keys come from a string table that the companion object fills once at class load.
 * Nested sections are reached through atPath or objectOrNew and arrayOrNew, and wrapper types such
 * as PatchInfo, RemoteConfig, AppVersion and BuildNumber are built fresh from sub-nodes on each
 * call. Identity follows the backing node, while the companion supplies comparators for sorting by
 * name, by version with build number, or by release time.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Comparator
import org.tinylog.a.W8

/**
 * Represents a product by reading its values from a backing object node.
 */

class ProductDescriptor(private val root: fR) {

    /**
     * Valid only when id and name both read as non-empty and the config section reports a name;
     * any one check failing makes the descriptor invalid.
     */
    fun isValid() = id != "" && name != "" && config.hasName()

    val id: String get() = root.a(strings[37]).string()
    val name: String get() = root.a(strings[41]).string()
    val tagNames: List<String>
        get() {
            val guard = LoopGuard.markers()
            val node: fN = root.a(strings[46]) ?: return emptyList()
            val result = ArrayList<String>()
            for (item in node) {
                item.a(strings[45])?.t()?.let { result.add(it) }
                if (guard != null) break
            }
            return result
        }

    val displayName: String
    get() {
        val displayName = root.a(strings[29]).string()

        // Falls back to a second key when the primary display name is empty, so describe() and
        // isSameAs see the fallback value in that case.
        return if (displayName != "") displayName else root.a(strings[23]).string()
    }

    val version: String get() = root.atPath(strings[18], strings[14]).string()

    val size: Long get() = root.atPath(strings[18], strings[49]).longOrDefault()

    val description: String get() = root.a(strings[34]).string("")

    val revision: Int get() = root.atPath(strings[28], strings[8]).intOrDefault()

    val settings: fR
        get() = root.atPath(strings[15], strings[20]).objectCopy

    /**
     * Defaults to true when the flag is absent, which also makes expiryDate log its parse failures
     * by default.
     */
    val isEnabled: Boolean
        get() = root.atPath(strings[27], strings[48]).booleanOrDefault(true)

    val expiryDate: LocalDate?
        get() {
            try {
                // Parses with ISO_DATE; any throwable, including one from a missing or malformed
                // value, is caught so the getter returns null instead of propagating.
                return LocalDate.parse(root.atPath(strings[44], strings[39]).string(), DateTimeFormatter.ISO_DATE)
            } catch (e: Throwable) {
                if (isEnabled) W8.a(strings[40] + describe() + strings[21] + e)
            }

            return null
        }

    val location: String
        get() {
            // The nested value wins, and the top-level value under another key serves as its
            // default.
            return root.atPath(strings[27], strings[12]).string(root.a(strings[11]).string())
        }

    /**
     * Both label and directoryName default to id, so they stay non-empty whenever id is set.
     */
    val label: String get() = root.a(strings[1]).string(id)
    val directoryName: String get() = root.a(strings[24]).string(id)
    val heading: String get() = label + " " + name
    fun describe() = label + " " + name + strings[32] + displayName

    val icon: ToolboxLocations? get() = root.a(strings[25]).`object`?.let { ToolboxLocations(it) }

    val license
        get(): ListReader? {
            val license = root.a(strings[13])

            // Wrapped only when the node exists and d() holds; otherwise the getter yields null.
            return if (license != null && license.d()) return ListReader(license.`object`)
            else null
        }

    val config get() = PatchInfo(root.a(strings[18]).`object`)

    val channels: List<RemoteConfig>
        get() {
            val guard = LoopGuard.markers()
            val result = ArrayList<RemoteConfig>()
            for (item in root.a(strings[38]).objectOrNew.a(strings[3]).arrayOrNew) {
                result.add(RemoteConfig(item.`object`))
                if (guard != null) break
            }
            return result
        }

    val builds: List<RemoteConfig>
        get() {
            val guard = LoopGuard.markers()
            val result = ArrayList<RemoteConfig>()
            for (item in root.a(strings[6]).objectOrNew.a(strings[42]).arrayOrNew) {
                result.add(RemoteConfig(item.`object`))
                if (guard != null) break
            }
            return result
        }

    val count: Int
        get() = root.a(strings[36]).integer()

    /**
     * A new AppVersion is built on each access, so versionCode re-reads rootNode every time it is
     * called.
     */
    val versionInfo get() = AppVersion(rootNode)

    val versionCode
        get() = versionInfo.getMajor()

    val rootNode: fR get() = root.a(strings[0]).objectOrNew

    val buildInfo get() = BuildNumber(propertiesNode)

    val buildCode get() = buildInfo.getNumber()

    val propertiesNode: fR get() = root.a(strings[30]).objectOrNew

    val featuresNode: fR get() = root.a(strings[18]).objectOrNew.a(strings[47]).objectOrNew

    val entries: Sequence<Pair<String, String>>
        get() = root.a(strings[18]).objectOrNew.a(strings[7]).objectOrNew.w().asSequence().map { it.key to it.value.string() }

    val releaseTime: Instant?
        get() = try {
            LocalDateTime.from(
                DateTimeFormatter.ISO_DATE_TIME.parse(root.a(strings[35]).string(""))
            ).toInstant(OffsetDateTime.now().offset)
        } catch (e: Throwable) {
            null
        }

    val updateNode: fR get() = root.a(strings[43]).objectOrNew

    val pluginNode: fR get() = root.a(strings[10]).objectOrNew

    val headers: fQ get() = root.a(strings[33]).objectOrNew.a(strings[19]).arrayOrNew

    fun copy(cloneOnPull: Boolean = false): fR {
        // With cloneOnPull, the node returned by B() has one field passed through
        // Cryptor.transform and that node is returned; otherwise the backing node itself is
        // returned, so writes to it change this descriptor.
        return if (cloneOnPull) {
            val clone = root.B()
            clone.a(strings[34], Cryptor.transform(clone.a(strings[34]).string()))
            clone
        } else root
    }

    /**
     * Calls copy() without cloneOnPull, then sets one extra key on the node returned by B() before
     * compact serialization.
     */
    fun toEncodedJson() = JsonSerializer.writeCompact(copy().B().apply {
        a(strings[26], strings[31])
    })

    /**
     * Looser than equals: two descriptors over different nodes still match here when id and
     * display name agree.
     */
    fun isSameAs(other: ProductDescriptor)
        = id == other.id && displayName == other.displayName

    /**
     * Equality and hashing both delegate to the backing node, which keeps them consistent for
     * hash-based collections.
     */
    override fun equals(other: Any?) = this.root == (other as? ProductDescriptor)?.root
    override fun hashCode() = root.hashCode()
    override fun toString() = strings[9] + describe()

    companion object ProductComparators {
        @JvmStatic
        var isDebug: Boolean = false

        private val strings: Array<String>

        // Builds the string table from two packed sources, each chunk prefixed by its length
        init {
            // Set during class initialization, so isNotDebug returns false unless isDebug is
            // cleared later.
            isDebug = true

            val result = arrayOfNulls<String>(50)
            var count = 0
            var packed = ""
            var packedLength = "".length
            var chunkLength = '\u0007'.code
            var key = 99
            var index = -1
            var secondPart = false
            while (true) {
                index++
                result[count++] = unmask(key, toKeyChars(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < packedLength) {
                    chunkLength = packed[index].code
                    continue
                }
                if (secondPart) break
                packed = ""
                packedLength = "".length
                chunkLength = '\u0013'.code
                key = 106
                index = -1
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = result as Array<String>
        }

        private val NameComparator = Comparator<ProductDescriptor> { p1, p2 -> p1.name.compareTo(p2.name) }
        // Orders newest first: the operands are swapped, so the greater version string sorts ahead
        // of the smaller one.
        private val VersionComparator = Comparator<ProductDescriptor> { p1, p2 ->

            var compare = p2.version.compareTo(p1.version)

            // Ties on the version string fall to build code, higher first: builds 5 and 3 give 3 -
            // 5 = -2, so the build-5 descriptor sorts ahead.
            if (compare == 0) compare = p2.buildCode - p1.buildCode

            return@Comparator compare
        }
        // compareValues treats null as smaller, so descriptors without a parsable release time
        // sort first.
        private val DateComparator = Comparator<ProductDescriptor> { p1, p2 -> compareValues(p1.releaseTime, p2.releaseTime) }

        fun nameComparator(): Comparator<ProductDescriptor> = NameComparator
        fun versionComparator(): Comparator<ProductDescriptor> = VersionComparator
        fun dateComparator(): Comparator<ProductDescriptor> = DateComparator

        @JvmStatic
        fun isNotDebug(): Boolean {
            if (!isDebug) {
                return true
            }
            return false
        }

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-char chunks get this extra XOR with 6 before unmask runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        // XORs each char with the key and a mask cycling over seven positions
        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 58
                    1 -> 79
                    2 -> 52
                    3 -> 86
                    4 -> 26
                    5 -> 13
                    else -> 6
                }
                // key xor mask is the effective value applied at each position, and the mask
                // repeats every seven chars; the result is interned so equal entries share one
                // instance.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }



}
