/*
 * Wraps a node and exposes typed properties that re-read the node on every access, using keys from
 * a static string table built once when the companion object is initialized. Simple values fall
 * back to defaults through getters such as getStringOrDefault, while nested entries are wrapped in
 * other reader types or become empty containers when missing. equals and hashCode delegate to the
 * node, whereas isSameAs compares only name and buildNumber. Text forms are built from title,
 * version and buildNumber through describe.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import com.Zc.Za.Zc.Zl.Zgp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.tinylog.Za.ZVk

/**
 * Read-only view over a product descriptor node.
 */
class ProductInfo2(private val node: Zga) {

    /**
     * True when both [name] and [version] are set and the [signature] has a value.
     */
    fun isValid(): Boolean {
        if (name == "") return false
        if (version == "") return false
        // signature builds a new RemoteEntryWrapper on each read, so this check looks up the node
        // again.
        if (!signature.hasValue) return false
        return true
    }

    /**
     * Every property here is a computed getter, so a change to the node shows up on the next read.
     */
    val name: String get() = node.Zc(strings[39]).getStringOrDefault()

    val version: String get() = node.Zc(strings[21]).getStringOrDefault()

    /**
     * Text values of the listed entries; entries without a value are skipped.
     */
    val paths: List<String> get() = node.Zc(strings[1])?.mapNotNull { it.Zc(strings[8])?.Zc() } ?: emptyList()

    /**
     * Build number, falling back to a second entry when the first one is empty.
     */
    val buildNumber: String
        get() = node.Zc(strings[25]).getStringOrDefault()
            .takeIf { it != "" } ?: node.Zc(strings[43]).getStringOrDefault()

    /**
     * label, size and sortOrder all read below the key strings[16], the same entry that signature
     * wraps.
     */
    val label: String get() = node.atPath(strings[16], strings[0]).getStringOrDefault()

    val size: Long get() = node.atPath(strings[16], strings[18]).getLongOrDefault()

    val hash: String get() = node.Zc(strings[5]).getStringOrDefault("")

    val sortOrder: Int get() = node.atPath(strings[16], strings[6]).getIntValueOrDefault()


    val settings: Zga get() = node.atPath(strings[26], strings[47]).asObjectNode()

    /**
     * Defaults to `true` when the entry is missing.
     */
    val isEnabled: Boolean get() = node.atPath(strings[38], strings[31]).getBooleanOrDefault(true)

    /**
     * Null when toObject gives null for the entry; otherwise the result is wrapped in a new
     * ToolboxPaths.
     */
    val specification: ToolboxPaths?
        get() = node.Zc(strings[19]).toObject()?.let(::ToolboxPaths)

    val license: NodeListReader?
        get() = node.Zc(strings[17])?.let { list ->
            when {
                // When list.Ze() is false, license is null even though the entry exists.
                list.Ze() -> NodeListReader(list.toObject())
                else -> null
            }
        }

    val signature: RemoteEntryWrapper get() = RemoteEntryWrapper(node.Zc(strings[16]).toObject())

    /**
     * A missing parent or array yields an empty list, not null, and each element goes through
     * toObject before wrapping.
     */
    val children: List<ProductDescriptor>
        get() = node.Zc(strings[37]).asObjectOrEmpty().Zc(strings[34]).asArrayOrEmpty()
            .map { ProductDescriptor(it.toObject()) }

    val dependencies: List<ProductDescriptor>
        get() = node.Zc(strings[23]).asObjectOrEmpty().Zc(strings[3]).asArrayOrEmpty()
            .map { ProductDescriptor(it.toObject()) }

    val priority: Int get() = node.Zc(strings[14]).getIntOrDefault()

    val versionInfo: Version4 get() = Version4(descriptor)

    /**
     * Each read builds a new Version4 from descriptor.
     */
    val versionCode get() = versionInfo.level

    val descriptor: Zga get() = node.Zc(strings[2]).asObjectOrEmpty()

    val buildInfo: Version get() = Version(rawNode)

    val buildCode get() = buildInfo.code

    val rawNode: Zga get() = node.Zc(strings[32]).asObjectOrEmpty()

    val root: Zga get() = node.Zc(strings[45]).asObjectOrEmpty().Zc(strings[40]).asObjectOrEmpty()

    /**
     * Parsed as a local date-time at the current offset; null if parsing fails.
     */
    val timestamp: Instant? get() = runCatching {
        // A missing entry falls back to "", which fails to parse and gives null, as does text
        // without a time part. The offset applied is the one in effect when the property is read.
        LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(node.Zc(strings[13]).getStringOrDefault(""))).toInstant(
            OffsetDateTime.now().offset
        )
    }.getOrNull()

    /**
     * Null if parsing fails; the failure is logged when [isEnabled] is set.
     */
    val date: LocalDate?
        get() = try {
            // Any Throwable from lookup or parsing is caught, so this never throws.
            LocalDate.parse(node.atPath(strings[4], strings[41]).getStringOrDefault(), DateTimeFormatter.ISO_DATE)
        } catch (e: Throwable) {
            // isEnabled reads the node again and defaults to true, so failures are logged unless
            // that entry is explicitly false.
            if (isEnabled)
                ZVk.Za("${strings[22]}${describe()}${strings[36]}$e")
            null
        }

    val info get() = node.Zc(strings[11]).asObjectOrEmpty()

    val meta get() = node.Zc(strings[30]).asObjectOrEmpty()

    val icons: Zgp get() = node.Zc(strings[29]).asObjectOrEmpty().Zc(strings[24]).asArrayOrEmpty()

    /**
     * Without [force] the backing node itself is returned; with [force] a copy whose hash entry
     * is replaced by the value registered in [DataUriCache].
     */
    fun ensureNode(force: Boolean = false): Zga {
        // Without force the caller gets the live node, so changes made to it show up through this
        // reader.
        if (!force) return node
        return node.Za().apply {
            // The value stored under strings[44] is passed to DataUriCache.register, and the
            // result replaces the entry that hash reads.
            Za(strings[5], DataUriCache.register(Zc(strings[44]).getStringOrDefault()))
        }
    }

    /**
     * Serialized copy of the node with the hash entry replaced by a fixed value.
     */
    val buildId: String
        get() = MessageCodec.toText(ensureNode().Za().apply {
            // ensureNode() is called without force, so DataUriCache is not touched; nodes that
            // differ only in the hash entry produce the same buildId.
            Za(strings[5], strings[33])
        })

    /**
     * True when both [name] and [buildNumber] match.
     */
    infix fun isSameAs(other: ProductInfo2): Boolean {
        // version is not compared, so two infos with equal name and buildNumber match even when
        // their versions differ.
        if (name != other.name) return false
        if (buildNumber != other.buildNumber) return false
        return true
    }

    /**
     * A null or non-ProductInfo2 argument makes the right side null, which never equals the node,
     * so the result is false.
     */
    override fun equals(other: Any?) = node == (other as? ProductInfo2)?.node
    override fun hashCode(): Int = node.hashCode()

    override fun toString(): String {
        return "${strings[15]}${describe()}"
    }

    /**
     * Falls back to name when the entry is missing.
     */
    val title get() = node.Zc(strings[27]).getStringOrDefault(name)

    val subtitle get() = node.Zc(strings[42]).getStringOrDefault(name)

    /**
     * For example, title "Tool" and version "1.0" give "Tool 1.0".
     */
    val displayTitle get() = "$title $version"

    fun describe() = "$title $version${strings[20]}$buildNumber"


    /**
     * The nested entry wins; otherwise the top-level strings[9] entry is used, and otherwise the
     * default.
     */
    val fullName: String get() = node.atPath(strings[38], strings[10]).getStringOrDefault(node.Zc(strings[9]).getStringOrDefault())

    companion object {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        val nameComparator: Comparator<ProductInfo2> = Comparator { o1, o2 ->
            (o1.name.compareTo(o2.name) shl 1) + (o1.version.compareTo(o2.version) shl 1) + (o1.buildNumber.compareTo(o2.buildNumber) shl 1)
        }

        @JvmStatic
        val dateComparator: Comparator<ProductInfo2> = compareBy { it.date }

        @JvmStatic
        val version3Comparator: Comparator<ProductInfo2> = compareBy { it.version }

        @JvmStatic
        var cacheKey: String? = ""

        /**
         * Builds the string table from two blocks of length-prefixed entries,
         * each block decoded with its own key.
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Sized for indices 0 to 47, the range the properties above use.
            val table = arrayOfNulls<String>(48)
            var count = 0
            var data = ""
            var chunk = 3
            var key = 30
            var lastBlock = false
            var pos = -1
            while (true) {
                // Starting pos at -1 makes this step land on 0 for the first entry, and otherwise
                // steps past the length character read below.
                pos++
                table[count++] = decode(key, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < data.length) {
                    // The character after each entry holds the next entry's length as its char
                    // code.
                    chunk = data[pos].code
                    continue
                }
                // After the first block, the loop restarts once with a new key and first length.
                if (lastBlock) break
                data = ""
                chunk = 20
                key = 62
                lastBlock = true
                pos = -1
            }
            // The cast relies on every one of the 48 slots having been filled.
            return table as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-character values get this extra xor before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven positions; for example, index 8 gives 8 % 7 = 1 and
                // mask 27, combined with the key before the xor.
                val mask = when (index % 7) {
                    0 -> 22
                    1 -> 27
                    2 -> 52
                    3 -> 57
                    4 -> 112
                    5 -> 58
                    else -> 110
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
