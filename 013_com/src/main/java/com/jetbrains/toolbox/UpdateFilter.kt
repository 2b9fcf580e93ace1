/*
 * Decides whether a product entry is accepted, skipped or declined for one target name. evaluate
 * first requires the entry's name, or one of its paths, to equal the target. It then applies the
 * optional date, minimum-level, platform-code and timestamp limits, and finally checks the build
 * number against a list of skipped builds. Setters and addSkipped change these limits between
 * calls. buildProvider serializes the filter through AttachmentWriter, and attachProvider stores
 * that result in a copy of a given document under a key from the string table.
 */
package com.jetbrains.toolbox

import com.external.data.model.json.ConfigDocument
import java.time.Instant

class UpdateFilter {
    private var name: String
    private var minVersion: Version4?
    private var platform: Version?
    private val skippedNames: MutableList<String>
    /**
     * Starts at EPOCH and is read only when useDate is true; nothing in this class changes either
     * field after construction.
     */
    private var referenceTime: Instant
    private var useDate: kotlin.Boolean

    constructor(name: String, minVersion: Version4?, platform: Version?, skippedNames: List<String>)  {
        this.name = name
        this.minVersion = minVersion
        this.platform = platform
        // toMutableList makes a new list, so addSkipped never changes the caller's list.
        this.skippedNames = skippedNames.toMutableList()
        this.useDate = false
        this.referenceTime = Instant.EPOCH
    }

    /**
     * Goes through the primary constructor, so the skipped list is copied again and useDate and
     * referenceTime return to their defaults.
     */
    constructor(other: UpdateFilter) : this(
        name = other.name,
        minVersion = other.minVersion,
        platform = other.platform,
        skippedNames = other.skippedNames
    )

    fun buildProvider(): ConfigDocument {
        return buildObject(AttachmentWriter(this))
    }

    fun attachProvider(document: ConfigDocument): ConfigDocument {
        // The entry is put into the result of copy() rather than into the document passed in.
        val mutable = document.copy()
        mutable.put(stringTable[9], buildProvider())
        return mutable
    }

    fun addSkipped(entry: String) {
        skippedNames.add(entry)
    }

    fun setPlatform(v: Version) {
        this.platform = if (platform == null) v else null
    }

    /**
     * The first limit that fails returns DECLINED; SKIPPED is possible only after every limit
     * passes.
     */
    fun evaluate(entry: ProductInfo2): Decision {
        val name = entry.name

        if (name == this.name || entry.paths.contains(this.name)) {
            val version = entry.versionInfo

            val date = if (useDate) entry.date else null
            // With useDate on, an entry dated after the reference date in ZoneHolder.zone is
            // declined; a null date passes.
            if (date != null && date.compareTo(referenceTime.atZone(ZoneHolder.zone).toLocalDate()) > 0) {
                return Decision.DECLINED
            }

            // An entry whose level is above the minimum's level is declined: minimum level 2
            // rejects an entry at level 3 but allows one at level 1.
            if (minVersion != null && minVersion!!.level < version.level) {
                return Decision.DECLINED
            }

            // A set platform must match the entry's build code exactly.
            if (platform != null && platform!!.code != entry.buildInfo.code) {
                return Decision.DECLINED
            }

            val timestamp = entry.timestamp
            // A timestamp earlier than the current instant declines the entry; a null timestamp
            // passes.
            if (timestamp != null && timestamp.compareTo(Instant.now()) < 0) {
                return Decision.DECLINED
            }

            val buildNumber = entry.buildNumber
            // Skipping compares the build number, not the name, with the skipped list.
            return if (skippedNames.contains(buildNumber)) Decision.SKIPPED else Decision.ACCEPTED
        }

        return Decision.DECLINED
    }

    fun getMinVersion(): Version4? = minVersion

    fun getPlatform(): Version? = platform

    fun setMinVersion(v: Version4) {
        this.minVersion = v
    }

    fun getName(): String = name

    /**
     * Returns the same field as getMinVersion.
     */
    fun getCurrentMinVersion(): Version4? = minVersion

    companion object {
        @JvmStatic private val stringTable: Array<String> = buildStringTable()

        /**
         * Static accessors for code outside the class that needs the private platform and skipped
         * list.
         */
        @JvmStatic fun platformOf(`$this`: UpdateFilter) = `$this`.platform

        @JvmStatic fun skippedOf(`$this`: UpdateFilter) = `$this`.skippedNames

        // Decodes the encrypted string table; each chunk after the first is prefixed by its length.
        private fun buildStringTable(): Array<String> {
            val table = arrayOfNulls<String>(11)
            var index = 0
            // Both triples fill one 11-slot table in order, with the index carried across them.
            for ((data, key, firstLength) in arrayOf(Triple("", 18, 4), Triple("", 15, 6))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    table[index++] = decode(key, mask(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos++].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mix = when (i % 7) {
                    0 -> 52
                    1 -> 117
                    2 -> 46
                    3 -> 53
                    4 -> 69
                    5 -> 31
                    else -> 72
                }
                // The mix cycles every 7 characters, so position 8 uses 8 % 7 = 1.
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}
