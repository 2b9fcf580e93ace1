/*
 * Decides whether a product descriptor matches a filter keyed by product id or tag. It applies
 * optional limits on expiry date, major version, exact build number and release time, plus a name
 * exclusion list. evaluate runs these checks in a fixed order and returns on the first one that
 * fails, so SKIPPED only comes after every other check has passed. buildPayload and attachTo
 * serialize the filter through RequestFieldsWriter into an fR object. The copy constructor copies
 * the exclusion list so the two filters can change separately, but useDateLimit and since take
 * their default values in the copy.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.time.Instant
import java.time.LocalDate

class PluginFilter(val key: String, private var minBuild: AppVersion?, private var platform: BuildNumber?, excluded: List<String>) {
    /**
     * Kept as a private mutable copy, so addExcluded never changes the list the caller passed in.
     */
    private val excluded: MutableList<String> = excluded.toMutableList()
    /**
     * Only when this is true does evaluate compare the product's expiry date against since;
     * otherwise the expiry check is skipped entirely.
     */
    private var useDateLimit = false
    private var since: Instant = Instant.EPOCH

    constructor(other: PluginFilter) : this(other.key, other.minBuild, other.platform, other.excluded.toMutableList())

    companion object {
        // String constants are stored masked and decoded when the class is loaded
        private val strings: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val result = ArrayList<String>(11)
            readBlob("", 13, 69, result)
            readBlob("", 5, 90, result)
            return result.toTypedArray()
        }

        // Each entry is prefixed by a char holding its length; the first entry's length is given
        private fun readBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var index = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, unmask(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) return
                length = blob[index].code
                index++
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // XORs each char with key combined with a mask that repeats every seven positions,
                // so index 7 uses the same mask as index 0 and index 8 the same as index 1.
                val mask = when (i % 7) {
                    0 -> 72
                    1 -> 67
                    2 -> 8
                    3 -> 88
                    4 -> 113
                    5 -> 66
                    else -> 33
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun buildPayload(): fR {
         return buildObject(RequestFieldsWriter(this));
    }

    fun attachTo(builder: fR): fR {
        val result = builder.B()
        result.c(strings[1], buildPayload())
        return result
    }

    fun evaluate(product: ProductDescriptor): Decision {
        // A product passes this first check if key equals its id or appears among its tag names;
        // otherwise it is declined at once.
        if (key != product.id && key !in product.tagNames) return Decision.DECLINED
        val minVersion = product.versionInfo
        val licenseDate = if (useDateLimit) product.expiryDate else null
        val licensedUntilDate = licenseDate

        if (licensedUntilDate != null) {
            // since is turned into a calendar date in TimeZoneHolder.zone so it can be compared
            // with the LocalDate expiry; an expiry later than that date declines.
            val limitDate = LocalDate.from(since.atZone(TimeZoneHolder.zone))
            if (licensedUntilDate > limitDate) return Decision.DECLINED
        }

        val minimalVersion = minBuild
        // Example: minBuild major 2 with a product major of 3 gives 2 < 3, which declines; a
        // product major of 2 or 1 passes this check.
        if (minimalVersion != null && minimalVersion.major < minVersion.major) return Decision.DECLINED

        val requiredBuild = platform
        if (requiredBuild != null && requiredBuild.number != product.buildInfo.number) return Decision.DECLINED

        val releaseDate = product.releaseTime
        // A release time already before the current instant declines; a null release time skips
        // this check.
        if (releaseDate != null && releaseDate < Instant.now()) return Decision.DECLINED

        // The exclusion test comes last, so an excluded product that fails an earlier check
        // reports DECLINED, not SKIPPED.
        if (product.displayName in excluded) return Decision.SKIPPED

        return Decision.ACCEPTED
    }

    fun getMinBuild(): AppVersion? {
        return minBuild
    }

    fun getPlatform(): BuildNumber? {
        return platform
    }

    fun setMinBuild(minBuild: AppVersion) {
        this.minBuild = minBuild
    }

    fun setPlatform(platform: BuildNumber) {
        this.platform = if (this.platform == null) platform else null
    }

    fun addExcluded(name: String) {
        excluded.add(name)
    }

    fun currentMinBuild(): AppVersion? {
        return minBuild
    }
}
