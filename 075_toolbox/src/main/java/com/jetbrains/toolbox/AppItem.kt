/*
 * Wraps an ItemId and reads an installed application's attributes from the record that
 * withHashedKey() returns, looking each one up by a key from the string table. Most string lookups
 * fall back to an empty string and the standalone flag falls back to false. getChannelInfo turns
 * the install path and standalone flag into a ChannelLocation, which ChannelCacheRegistry uses to
 * find that channel's cache. Items never change: map and withFlag build a new AppItem from a
 * transformed record. Equality and hashing both go through the wrapped source.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.util.Comparator

class AppItem(private val source: ItemId) {
    fun getName(): String = this.source.getName()

    fun getDisplayName(): String = this.source.getTitle()

    fun getInstallPath(): String {
        return JsonUtils.getString(this.source.withHashedKey().a(strings[6]), "")
    }

    fun getLaunchFile(): File {
        return File(JsonUtils.getString(this.source.withHashedKey().a(strings[13]), ""))
    }

    /**
     * Uses the install path when no directory is given, then lets the shared PluginFactory resolve
     * a file inside that directory.
     */
    fun resolveFile(path: String? = null): File {
        val dir = path ?: this.getInstallPath()
        return factory.resolveFileIn(File(dir))
    }

    /**
     * An empty string from the record, including one from a missing key, becomes null, so callers
     * need only a null check.
     */
    fun getVersion(): String? {
        val value = JsonUtils.getString(this.source.withHashedKey().a(strings[0]), "")
        return value.ifEmpty { null }
    }

    /**
     * Returns null, not false, when the record lacks the key, because the safe call then skips
     * JsonUtils.getBoolean.
     */
    fun getBoolean(): Boolean? {
        return this.source.withHashedKey().a(strings[1])?.let { JsonUtils.getBoolean(it) }
    }

    /**
     * A standalone item's channel directory is its install path, with detected set to true; a
     * managed item uses the parent instead, e.g. install path /opt/apps/tool gives /opt/apps with
     * detected set to false.
     */
    fun getChannelInfo(): ChannelLocation {
        if (this.isStandalone()) {
            return ChannelLocation(true, File(this.getInstallPath()), this.getName(), this.getChannelId())
        }
        val parent = File(this.getInstallPath()).parentFile
        return ChannelLocation(false, parent, this.getName(), this.getChannelId())
    }

    fun getChannelId(): String {
        return JsonUtils.getString(this.source.withHashedKey().a(strings[8]))
    }

    fun isStandalone(): Boolean {
        return JsonUtils.getBoolean(this.source.withHashedKey().a(strings[15]), false)
    }

    fun isCompatible(): Boolean {
        return UpdateInstaller2.a(this)
    }

    fun isManaged(): Boolean = !this.isStandalone()

    /**
     * The checks run left to right and stop at the first failure, so source.isValid() runs only
     * when both the channel id and the install path are non-empty.
     */
    fun isComplete(): Boolean = this.getChannelId() != "" && this.getInstallPath() != "" && source.isValid()

    fun describe(): String {
        return strings[4] + this.getChannelId() + strings[3] + this.source.getSerialized() + '}'
    }

    fun getRecord(z: Boolean = false): fR {
        return source.withHashedKey(z)
    }

    /**
     * When transform returns null the result is null rather than an item, which lets callers drop
     * records; otherwise a new ItemId wraps the returned record.
     */
    fun map(transform: (fR) -> fR?): AppItem? {
        val result = transform(this.getRecord())
        return if (result != null) AppItem(ItemId(result)) else null
    }

    /**
     * The !! throws NullPointerException if FlagSetter2 returns null for the record.
     */
    fun withFlag(z: Boolean): AppItem {
        return map(FlagSetter2(z))!!
    }

    fun matchesRecord(r: fR): Boolean {
        return this.getInstallPath() == JsonUtils.getString(r.a(strings[11]))
    }

    /**
     * This is plain string equality, so two spellings of the same directory count as different
     * paths.
     */
    fun isSameInstallPath(o: AppItem): Boolean {
        return this.getInstallPath() == o.getInstallPath()
    }

    /**
     * The identity check comes first, and the class check runs before the cast; sources are
     * compared last, which matches hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        val state = AppItem.state
        if (this === other) return true
        if (this.javaClass != (if (state != null) other?.javaClass else null)) return false

        return this.source == (other as AppItem).source
    }

    override fun hashCode(): Int = this.source.hashCode()

    override fun toString(): String {
        return strings[2] + this.getName() + ' ' + this.getDisplayName() + ' ' + this.getInstallPath()
    }

    fun getSource(): ItemId = this.source

    companion object {
        // Unpacks the length-prefixed, XOR-masked string table.
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(16)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunk = 31
            var offset = -1
            var key = 115
            var secondPart = false
            while (true) {
                offset++
                table[count++] = decodeChars(key, prepareChars(packed.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    chunk = packed[offset].code
                    continue
                }
                if (secondPart) break
                packed = ""
                length = packed.length
                chunk = 5
                offset = -1
                key = 98
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }
        /**
         * A single factory is shared by every AppItem and used only by resolveFile.
         */
        private val factory = PluginFactory(null)
        @JvmStatic
        var state: IntArray? = IntArray(3)
        @JvmStatic
        val comparator: Comparator<AppItem> = VersionComparator.a

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x61).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with the key combined with a salt chosen by its position modulo 7, so
         * the salt sequence repeats every seven chars; the results are interned.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 103
                    1 -> 41
                    2 -> 10
                    3 -> 86
                    4 -> 36
                    5 -> 46
                    else -> 97
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
