/*
 * Builds a keyed fR value for one entry from an EntryPath and orders entries for display. The
 * primary constructor stores a heading, the id, a false flag under strings[5] and the description
 * run through EntryCache. The EnvUtils constructor then adds three more keys. Getters read values
 * back by key, and compareTo ranks entries by the pinned flag, the preferred flag and the sort
 * name. equals and hashCode both delegate to the held fR, but a non-null EnvUtils.getStrings()
 * changes which heading is stored and makes equals reject every other instance.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ToolboxEntry(path: EntryPath, customHeading: String = "") : Comparable<ToolboxEntry> {

    private val properties: fR

    init {
        // The guard is read first because it decides below which heading is finally kept.
        val guard = EnvUtils.getStrings()
        val node = buildObject()
        // An empty customHeading falls back straight to the path's heading.
        if (customHeading.length > 0) {
            node.a(strings[6], customHeading)
            // With the environment table present the entry's own heading replaces the custom one
            if (guard != null) {
                node.a(strings[6], path.getHeading())
            }
        } else {
            node.a(strings[6], path.getHeading())
        }

        node.a(strings[16], path.getId())
        // Every entry starts with this flag false, so isPinned reads false unless something sets
        // the key later.
        node.a(strings[5], false)
        node.a(strings[13], EntryCache.Companion.toPropertyValue(path.getDescription()))

        this.properties = node
    }

    /**
     * The primary constructor runs first with env.getManifest(), so these three keys are added on
     * top of heading, id, flag and description.
     */
    constructor(env: EnvUtils, customHeading: String) : this(env.getManifest(), customHeading) {
        properties.a(strings[11], true)
        properties.a(strings[17], env.isPortable())
        properties.a(strings[18], env.getProductName())
    }

    fun getProperties(): fR {
        // buildObject is called on every call with a SettingsWriter2 wrapping this entry; the held
        // properties field is not returned here.
        val lazyProps = buildObject(SettingsWriter2(this))

        return lazyProps
    }

    fun isPinned(): Boolean {
        // false is passed to getBoolean as the fallback for this key.
        return getBoolean(properties.a(strings[5]), false)
    }

    fun getName(): String {
        return properties.a(strings[15]).o()
    }

    fun getLabel(): String {
        return properties.a(strings[19]).o()
    }

    /**
     * Used only by compareTo as the final tie-breaker.
     */
    private fun getSortName(): String {
        return properties.a(strings[9]).o()
    }

    private fun isPreferred(): Boolean {
        return getBoolean(properties.a(strings[10]), false)
    }

    override fun equals(other: Any?): Boolean {
        val guard = EnvUtils.getStrings()

        if (this === other) return true
        val ownClass = javaClass
        var otherClass: Class<*>? = null
        if (other != null) {
            otherClass = other.javaClass
            // With the environment table present no other object counts as the same class
            if (guard != null) {
                otherClass = null
            }
        }
        // Exact class equality is required, so a null other, a subclass, or any other object while
        // the guard is set returns false before the cast.
        if (ownClass != otherClass) return false
        val that = other as ToolboxEntry

        // Two entries are equal when their fR values are, matching hashCode below.
        return properties == that.properties
    }

    override fun compareTo(other: ToolboxEntry): Int {
        // A pinned entry sorts before an unpinned one, e.g. pinned A against unpinned B returns
        // -1. Two unpinned entries compare by sort name. Among pinned entries, a preferred one
        // sorts after a non-preferred one, and a tie falls to the sort name.
        return if (isPinned() != other.isPinned())
            (if (isPinned()) -1 else 1)
        else if (!isPinned())
            getSortName().compareTo(other.getSortName())
        else if (isPreferred() != other.isPreferred())
            (if (isPreferred()) 1 else -1)
        else
            getSortName().compareTo(other.getSortName())
    }

    override fun hashCode(): Int {
        return properties.hashCode()
    }

    companion object {

        // Decodes the class's obfuscated string table
        private val strings: Array<String?> = run {
            // Twenty slots, filled in order by count, back the keys used above.
            val decoded = arrayOfNulls<String>(20)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 67
            var offset = -1
            outer@ while (true) {
                var salt = 86
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var stage = -1
                while (true) {
                    val value = decodeChars(salt, prepareChars(chunk))
                    if (stage == 0) {
                        decoded[count++] = value
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = data[offset].code
                        } else {
                            break@outer
                        }
                    } else {
                        decoded[count++] = value
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = data[offset].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunkLength = 10
                        offset = -1
                    }
                    // Second-block chunks use this salt in place of the first block's.
                    salt = 18
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
            decoded
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks receive this extra xor.
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decodeChars(salt: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The key repeats every seven positions; index 14 uses the same key as index 0.
                val key = when (index % 7) {
                    0 -> 8
                    1 -> 54
                    2 -> 33
                    3 -> 71
                    4 -> 97
                    5 -> 54
                    else -> 6
                }
                chars[index] = (chars[index].code xor (salt xor key)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Hands out the held fR itself, unlike getProperties, which calls buildObject on each
         * call.
         */
        fun propertiesOf(entry: ToolboxEntry): fR {
            return entry.properties
        }
    }
}
