package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.MItem
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.util.Comparator

class ToolboxItemFactory {
    /**
     * Get the comparator of the toolbox item.
     */
    val comparator: Comparator<ToolboxItem> get() = ToolboxItem.comparator

    /**
     * Create an toolbox item from a Json object.
     * @param baseItem The object.
     * @param installPath The installation path.
     * @param channel The channel.
     * @param windowsUninstallerFile The optional Windows uninstaller file.
     */
    fun createFromJson(baseItem: JsonObject, installPath: String, channel: Channel, windowsUninstallerFile: String?): ToolboxItem =
        decodeItem(baseItem, installPath, installPath, channel, windowsUninstallerFile, detected = true)

    /**
     * Create an toolbox item from a Json object.
     * @param baseItem The obj
     * @param installPath The install path.
     * @param appPath The app path.
     * @param channel The channel.
     */
    fun createFromJson(baseItem: JsonObject, installPath: String, appPath: String, channel: Channel): ToolboxItem =
        decodeItem(baseItem, installPath, appPath, channel, detected = false)

    /**
     * Create an toolbox item.
     *
     * @param baseItem               The model toolbox item.
     * @param installPath            The installation path.
     * @param channel                The channel.
     * @param windowsUninstallerFile The optional Windows uninstaller file.
     * @param title                  The title.
     */
    fun createItem(baseItem: MItem, installPath: String, channel: Channel, windowsUninstallerFile: String?, title: String): ToolboxItem =
        buildItem(baseItem, installPath, installPath, channel, windowsUninstallerFile, detected = true, title)

    /**
     * Create an toolbox item.
     *
     * @param baseItem     The model item.
     * @param installPath  The installation path.
     * @param appPath      The app path.
     * @param channel      The channel.
     */
    fun createItem(baseItem: MItem, installPath: String, appPath: String, channel: Channel): ToolboxItem =
        buildItem(baseItem, installPath, appPath, channel, detected = false)

    /**
     * Resolve the install file for the given directory.
     * @param installDir The directory.
     */
    fun resolveFile(installDir: File): File = File(installDir, strings[2])

    /**
     * Resolve the install file for the given directory.
     * The directory is described by a string representing the path.
     * @param installDir the path as string of the directory.
     */
    fun resolveFile(installDir: String): File = File(installDir, strings[4])

    companion object {
        private val strings: Array<String> = decodeStrings()

        // The string table is stored XOR-masked in two parts; every segment after the first of a part is prefixed with its length.
        private fun decodeStrings(): Array<String> {
            val result = Array(15) { "" }
            val index = decodeSegments("", 7, 42, result, 0)
            decodeSegments("", 8, 77, result, index)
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
                segmentLength = encoded[position].code
                position++
            }
        }

        private fun decode(key: Int, segment: String): String {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 16
                    1 -> 106
                    2 -> 116
                    3 -> 119
                    4 -> 39
                    5 -> 48
                    else -> 64
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Decode an item from basic information.
     * @param json The Json object.
     * @param installPath The installation path.
     * @param appPath The app path.
     * @param channel The channel.
     * @param windowsUninstallerFile The windows uninstaller file.
     * @param detected Has the item been detected or not?
     */
    private fun decodeItem(json: JsonObject, installPath: String, appPath: String, channel: Channel,
                           windowsUninstallerFile: String? = null, detected: Boolean): ToolboxItem =
        buildItem(JSON.decodeFromJsonElement(MItem.serializer(), json), installPath, appPath, channel, windowsUninstallerFile, detected)

    /**
     * Build an item from basic information.
     * @param baseItem        The model item.
     * @param origInstallDir  The original install dir.
     * @param origAppDir      The original app dir
     * @param channel         The channel.
     * @param windowsUninstaller The windows uninstaller.
     * @param detected        Has the item been detected or not?
     */
    private fun buildItem(
        baseItem: MItem,
        origInstallDir: String,
        origAppDir: String,
        channel: Channel,
        windowsUninstaller: String? = null,
        detected: Boolean,
        title: String = ""
    ): ToolboxItem {
        val origInstallFile = File(origInstallDir)
        val origAppFile = File(origAppDir)
        val installDir: String = if (origInstallFile.exists()) { origInstallFile.path } else { origInstallDir }
        val appDir: String = if (origAppFile.exists()) { origAppFile.path } else { origAppDir }
        return ToolboxItem(baseItem, channel, installDir, appDir, detected, windowsUninstaller, title = title)
    }
}
