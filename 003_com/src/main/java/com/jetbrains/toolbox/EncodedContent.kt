/*
 * Wraps one parsed tree node and exposes its fields as typed properties, each looked up by a key
 * from a string table that the companion object decodes once when the class loads. Most getters
 * read the node directly, sometimes through a nested object, and fall back to another key or to a
 * derived value when a field is empty. Composite views such as shortName and fullName are built
 * from those getters, and PackageMeta, Version and Manifest wrap sub-nodes. Equality and hashing
 * depend only on the wrapped node, while isSameAs compares by name and display name instead.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import com.a.a.c.j.fQ

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Comparator

import org.tinylog.a.W7

class EncodedContent(private val node: fR) {

    /**
     * All three parts must hold: the name and the channel must be non-empty, and the credentials
     * object must report hasName.
     */
    val isComplete: Boolean
        get() = this.name != "" && this.channel != "" && this.credentials.hasName

    val name: String
        get() = this.node.a(strings[8]).asString()

    val channel: String
        get() = this.node.a(strings[9]).asString()

    val titles: List<String>
        get() {
            val flags = AnalysisResult.buffer
            val entries = this.node.a(strings[46])
            if (entries != null) {
                val destination = ArrayList<String>()
                for (element in entries) {
                    val item = element.a(strings[44])?.t()
                    if (item != null) {
                        destination.add(item)
                    }
                    if (flags == null) break
                }
                return destination
            } else {
                return emptyList()
            }
        }

    /**
     * An empty value under the first key makes the getter return the value under a second key
     * instead.
     */
    val displayName: String
        get() {
            val it = this.node.a(strings[27]).asString()
            return if (it != "") it else this.node.a(strings[24]).asString()
        }

    val buildDate: String
        get() = this.node.get(strings[1], strings[30]).asString()

    val expiry: Long
        get() = this.node.get(strings[1], strings[26]).asLong()

    val description: String
        get() = this.node.a(strings[10]).asString("")

    val size: Int
        get() = this.node.get(strings[35], strings[25]).asInt()

    val licenseNode: fR
        get() = this.node.get(strings[14], strings[47]).toObject()

    val isTrial: Boolean
        get() = this.node.get(strings[43], strings[41]).asBoolean(true)

    /**
     * Any failure, whether from reading the field or from parsing it as an ISO date, yields null;
     * the failure is logged only when isTrial is true.
     */
    val date: LocalDate?
        get() {
            try {
                val it = this.node.get(strings[7], strings[0]).asString()
                return LocalDate.parse(it, DateTimeFormatter.ISO_DATE)
            } catch (e: Throwable) {
                if (this.isTrial) {
                    W7.i.a(strings[13] + this.fullName + strings[4] + e)
                }
                return null
            }
        }

    /**
     * When the nested field is absent, the value under a separate top-level key is passed as the
     * fallback to asString.
     */
    val path: String
        get() = this.node.get(strings[7], strings[34]).asString(this.node.a(strings[16]).asString())

    /**
     * Falls back to name, so an entry without this field still has a usable prefix.
     */
    val prefix: String
        get() = this.node.a(strings[5]).asString(this.name)

    val suffix: String
        get() = this.node.a(strings[19]).asString(this.name)

    /**
     * Joined with one space; for example, prefix "A" and channel "B" give "A B".
     */
    val shortName: String
        get() {
            val i = this.prefix
            val i2 = this.channel
            return i + " " + i2
        }

    /**
     * Uses the same prefix and channel as shortName, then appends a table separator and
     * displayName with no extra spacing.
     */
    val fullName: String
        get() {
            val i = this.prefix
            val i2 = this.channel
            val i3 = strings[15]
            val i4 = this.displayName
            return i + " " + i2 + i3 + i4
        }

    /**
     * Returns null when the field cannot be read as an object, rather than wrapping an empty node.
     */
    val product: PackageMeta?
        get() {
            val it = this.node.a(strings[11]).toObjectOrNull()
            var result: PackageMeta? = null
            if (it != null) {
                result = PackageMeta(it)
            }
            return result
        }

    /**
     * Returns null unless the field exists and d() reports true for it.
     */
    val pricing: StringListReader?
        get() {
            var result: StringListReader? = null
            val it = this.node.a(strings[40])
            if (it != null) {
                result = if (it.d()) StringListReader(it.toObjectOrNull()) else null
            }
            return result
        }

    val credentials: ItemLocation
        get() = ItemLocation(this.node.a(strings[1]).toObjectOrNull())

    val links: List<Manifest>
        get() {
            // Each missing level collapses to an empty object or array, so an absent field gives
            // an empty list instead of throwing.
            val items: Iterable<fN> = this.node.a(strings[23]).objectOrEmpty().a(strings[18]).asArrayOrEmpty()
            val flags = AnalysisResult.buffer
            // The list is presized to the collection's size when that size is known, otherwise to
            // 10.
            val destination = ArrayList<Manifest>(if (items is Collection<*>) items.size else 10)
            for (item in items) {
                destination.add(Manifest(item.toObjectOrNull()))
                if (flags == null) break
            }
            return destination
        }

    val artifacts: List<Manifest>
        get() {
            val items: Iterable<fN> = this.node.a(strings[12]).objectOrEmpty().a(strings[37]).asArrayOrEmpty()
            val flags = AnalysisResult.buffer
            val destination = ArrayList<Manifest>(if (items is Collection<*>) items.size else 10)
            for (item in items) {
                destination.add(Manifest(item.toObjectOrNull()))
                if (flags == null) break
            }
            return destination
        }

    val priority: Int
        get() = this.node.a(strings[29]).intOrDefault()

    val buildInfo: Version
        get() = Version(this.buildNode)

    val buildNumber: Int
        get() = this.buildInfo.count

    val buildNode: fR
        get() = this.node.a(strings[22]).objectOrEmpty()

    val installInfo: Platform2
        get() = Platform2(this.configNode)

    val installNumber: Int
        get() = this.installInfo.count

    val configNode: fR
        get() = this.node.a(strings[6]).objectOrEmpty()

    val metaNode: fR
        get() = this.node.a(strings[1]).objectOrEmpty().a(strings[3]).objectOrEmpty()

    /**
     * The text is parsed as an ISO date-time, any offset it carries is dropped, and the result is
     * read at the machine's current UTC offset rather than the offset in force on that date. Any
     * parse failure yields null.
     */
    val timestamp: Instant?
        get() {
            try {
                val parse = DateTimeFormatter.ISO_DATE_TIME.parse(this.node.a(strings[45]).asString(""))
                val localDateTime = LocalDateTime.from(parse)
                return localDateTime.toInstant(OffsetDateTime.now().offset)
            } catch (e: Throwable) {
                return null
            }
        }

    val ownerNode: fR
        get() = this.node.a(strings[2]).objectOrEmpty()

    val extraNode: fR
        get() = this.node.a(strings[42]).objectOrEmpty()

    val status: fQ
        get() = this.node.a(strings[39]).objectOrEmpty().a(strings[36]).asArrayOrEmpty()

    /**
     * Calls C() on the unauthenticated node, overwrites the field that description reads, and
     * serialises the result to text through NodeCodec.
     */
    val signedRequest: String
        get() {
            val nodeCodec = NodeCodec.instance
            val json = this.getWithAuth().C()
            json.a(strings[10], strings[31])
            return nodeCodec.toText(json)
        }

    /**
     * With auth false this returns the wrapped node itself. With auth true it calls C() on the
     * node, reads one field, and stores SignatureCache's XOR array for that field under the
     * description key.
     */
    fun getWithAuth(auth: Boolean = false): fR {
        if (auth) {
            val copy = this.node.C()
            val it = copy.a(strings[33]).asString()
            copy.a(strings[10], SignatureCache.instance.toXorArray(it))
            return copy
        }
        return this.node
    }

    /**
     * Looser than equals: two entries backed by different nodes still match when their name and
     * displayName agree.
     */
    fun isSameAs(info: EncodedContent): Boolean {
        return this.name == info.name && this.displayName == info.displayName
    }

    /**
     * Compares only the wrapped nodes, so it stays consistent with hashCode; a null or
     * non-EncodedContent argument compares this node against null.
     */
    override fun equals(other: Any?): Boolean {
        val encodedContent = other as? EncodedContent
        return this.node == encodedContent?.node
    }

    override fun hashCode(): Int {
        return this.node.hashCode()
    }

    override fun toString(): String {
        return strings[32] + this.fullName
    }

    companion object {
        /**
         * Static mutable state shared by every instance; the initialiser resets it to null before
         * the table is built.
         */
        private var tokens: IntArray? = null
        private val strings: Array<String>
        private val nameComparator: Comparator<EncodedContent>
        private val versionComparator: Comparator<EncodedContent>
        private val dateComparator: Comparator<EncodedContent>

        /**
         * Each pass walks its source as a sequence of segments, each followed by a one-character
         * length for the next segment. The first length is hard-coded: 18 in the first pass, so
         * position goes from -1 to 0, substring(0, 18) is decoded, and the next length is read at
         * index 18. The two passes together must yield exactly 48 segments to fill the array.
         */
        init {
            // The string table is stored as two runs of length-prefixed, XOR-encoded segments
            val decoded = arrayOfNulls<String>(48)
            var count = 0
            var source = ""
            var length = source.length
            setTokens(null)
            var segmentLength = '\u0012'.code
            var position = -1
            var key = 74
            var secondPass = false
            while (true) {
                position++
                decoded[count++] = decodeString(key, xorChars(source.substring(position, position + segmentLength)))
                position += segmentLength
                if (position < length) {
                    segmentLength = source[position].code
                    continue
                }
                if (secondPass) break
                secondPass = true
                source = ""
                length = source.length
                segmentLength = '\n'.code
                position = -1
                key = 47
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
            nameComparator = NameComparators.companion
            versionComparator = VersionComparators.companion
            dateComparator = DateComparators.companion
        }

        @JvmStatic
        fun getNameComparator(): Comparator<EncodedContent> {
            return nameComparator
        }

        @JvmStatic
        fun getVersionComparator(): Comparator<EncodedContent> {
            return versionComparator
        }

        @JvmStatic
        fun getDateComparator(): Comparator<EncodedContent> {
            return dateComparator
        }

        @JvmStatic
        fun setTokens(iArray: IntArray?) {
            tokens = iArray
        }

        @JvmStatic
        fun getTokens(): IntArray? {
            return tokens
        }

        /**
         * Only single-character segments get this extra XOR; longer segments pass through
         * unchanged.
         */
        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x53).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the pass key combined with a mask that repeats every seven
         * positions; for example, index 8 gives 8 % 7 = 1 and uses mask 125. Interning makes
         * repeated lookups share one String instance.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 83
                    1 -> 125
                    2 -> 70
                    3 -> 119
                    4 -> 125
                    5 -> 39
                    else -> 83
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
