/*
 * Wraps a model item together with its channel, install and app paths, and flags into an immutable
 * value. Name, version, id and JSON form are delegated to the model item. Install files are
 * resolved through the shared companion factory, and eligibility is left to ItemInstaller.
 * Equality and hashing cover all eight constructor values, and items sort by name through the
 * companion comparator. Fixed text for key and toString comes from a companion string table
 * decoded once, on first use.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.MItem
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.util.Comparator

/**
 * A toolbox item, also contains Windows uninstall file.
 */
class ToolboxItem(override val baseItem: MItem, val channel: Channel, val installPath: String, private val appPath: String, private val detected: Boolean = false,
                  val windowsUninstallerFile: String? = null, val updatable: Boolean = false, private val title: String ="") : BaseImageFeedItem {

    val name: String
        get() = baseItem.name

    val displayVersion: String
        get() = baseItem.displayVersion

    /**
     * A non-null path replaces installPath; either way the factory appends its fixed child name,
     * so the result is a file inside that directory.
     */
    fun getInstallFile(path: String? = null): File = factory.resolveFile(File(path ?: installPath))

    override val appFile: File
        get() = File(appPath)

    val channelId: String
        get() = channel.channelId

    val isDetectedFlag: Boolean
        get() = detected

    /**
     * Evaluated anew on each access; nothing is cached here.
     */
    val isEligible: Boolean
        get() = ItemInstaller.isEligible(this)

    val isNotDetected: Boolean

        get() = !isDetectedFlag

    /** Whether this toolbox item is valid.  */
    val isValid: Boolean
        get() = channel.channelId != "" && installPath != "" && baseItem.isValid

    /**
     * Joins a table entry, the channel id, another table entry, the model item id and a closing
     * brace, so two items share a key only if both ids match.
     */
    val key: String
        get() = StringBuilder().append(because[1]).append(channelId).append(because[4]).append(baseItem.id)
            .append('}').toString()

    /**
     * Get the JSON object for this toolbox item.
     * @param cutIcons whether the icons are cut from the Json object.
     */
    fun toJson(cutIcons: Boolean = false): JsonObject = baseItem.toJsonObject(cutIcons)

    /**
     * Copy this item with another updatable flag; the title is not carried over.
     * @param newUpdatable the new updatable.
     */
    fun copy(newUpdatable: Boolean): ToolboxItem =
        ToolboxItem(baseItem, channel, installPath, appPath, detected, windowsUninstallerFile, updatable = newUpdatable)

    /**
     * Has the same install path as the given other item?
     * @param other The other toolbox item.
     */
    fun hasSameInstallPath(other: ToolboxItem): Boolean = installPath == other.installPath

    override fun toString(): String = because[5] + baseItem.name + ' ' + baseItem.displayVersion + ' ' + installPath

    /**
     * Combines the same eight values that equals compares, which keeps the two consistent; a null
     * uninstaller file contributes 0.
     */
    override fun hashCode(): Int {
        var result = baseItem.hashCode()
        result = 31 * result + channel.hashCode()
        result = 31 * result + installPath.hashCode()
        result = 31 * result + appPath.hashCode()
        result = 31 * result + (if (detected) 1 else 0)
        result = 31 * result + (windowsUninstallerFile?.hashCode() ?: 0)
        result = 31 * result + (if (updatable) 1 else 0)
        result = 31 * result + title.hashCode()
        return result
    }

    /**
     * Because title takes part in equality, an item returned by copy(newUpdatable) never equals a
     * titled original, even when updatable is unchanged.
     */
    override fun equals(other: Any?): Boolean{
        if(this === other)
            return true
        else{
            if(other is ToolboxItem){
                if(baseItem == other.baseItem && channel == other.channel && installPath == other.installPath && appPath == other.appPath
                    && detected == other.detected && windowsUninstallerFile == other.windowsUninstallerFile &&
                    updatable == other.updatable && title == other.title){
                    return true
                }
                else{
                    return false
                }
            }
            else{
                return false
            }
        }
    }

    companion object {

        private val because: Array<String> = decodeStrings()

        /**
         * One factory instance is shared by every item for resolving install files.
         */
        val factory: ToolboxItemFactory = ToolboxItemFactory()

        /**
         * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha", since 'Z' (90) is
         * below 'a' (97).
         */
        val comparator: Comparator<ToolboxItem> = Comparator { first, second -> first.name.compareTo(second.name) }

        // The string table is stored XOR-masked in two parts; every segment after the first of a part is prefixed with its length.
        private fun decodeStrings(): Array<String> {
            val result = Array(9) { "" }
            val index = decodeSegments("", 14, 25, result, 0)
            // The second part is written from the index the first part returned, continuing after
            // the last slot the first part used.
            decodeSegments("", 10, 79, result, index)
            return result
        }

        private fun decodeSegments(encoded: String, firstLength: Int, key: Int, result: Array<String>, start: Int): Int {
            var index = start
            var position = 0
            var segmentLength = firstLength
            while (true) {
                result[index++] = decode(key, encoded.substring(position, position + segmentLength))
                position += segmentLength
                if (position >= encoded.length) {
                    return index
                }
                // The character after a segment holds the next segment's length, and position then
                // skips it, so a segment never includes its length prefix.
                segmentLength = encoded[position].code
                position++
            }
        }

        private fun decode(key: Int, segment: String): String {
            val chars = segment.toCharArray()
            // A one-character segment gets an extra XOR before the per-position masking below.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 12
                    1 -> 43
                    2 -> 96
                    3 -> 126
                    4 -> 20
                    5 -> 123
                    else -> 110
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the canonical instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
