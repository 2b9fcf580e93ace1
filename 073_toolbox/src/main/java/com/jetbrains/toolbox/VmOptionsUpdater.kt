/*
 * Keeps an installed item's vmoptions header and data path in step with the app's settings model.
 * read fills model.platform from the item's backup vmoptions file. write first stores the item's
 * AppConfig again through SettingsStore. It then compares the file's header and resolved path with
 * the model, and for each value that differs it rewrites the file and refreshes the item through
 * FileManager. Both directions reach the file through VmOptionsFiles.getBackupFile, so the item
 * must also be a FileLocation or the cast throws ClassCastException. Log and error texts come from
 * a string table decoded once in the companion's init.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppConfig
import com.jetbrains.toolbox.serialization.AppSettings
import com.jetbrains.toolbox.serialization.LaunchConfig
import com.jetbrains.toolbox.serialization.PlatformData
import org.tinylog.b.VX

class VmOptionsUpdater constructor(
    private val provider: SettingsStore,
) : Listener {
    override fun read(item: InstalledItem, model: AppSettings) {
        // With no platform data, or an empty vmoptions file name, the model is left untouched.
        val platformData = item.settings.platformData ?: return
        if (platformData.vmOptionsFileName.length == 0) return

        val vmoptions: ConfigFile
        try {
            vmoptions = getVmOptions(item)
        } catch (throwable: Throwable) {
            // This compiles only because ErrorReporter.fail returns Nothing, so a failed read
            // never reaches the LaunchConfig below with vmoptions unassigned.
            val s = strings[11] + strings[7] + throwable.message
            ErrorReporter.fail(s, throwable)
        }

        // The label comes from the file's header, the file name from the product code, and the
        // data location from the resolved canonical path ("" when it cannot be resolved).
        model.platform = LaunchConfig(
            vmoptions.header,
            resolveFileName(platformData),
            resolvePath(vmoptions)
        )
    }

    override suspend fun write(item: InstalledItem, model: AppSettings) {
        // The stored config is read and written back unchanged; a write failure is reported
        // together with the exception message.
        val prevConfig: AppConfig = provider.read(item)
        try {
            provider.write(item, prevConfig)
        } catch (throwable: Throwable) {
            val s = strings[10] + throwable.message
            ErrorReporter.fail(s, throwable)
        }
        val file = VmOptionsFiles.getBackupFile(item as FileLocation)
        // The backup file must already exist, because every later step reads or rewrites it.
        if (!file.exists()) {
            ErrorReporter.fail(strings[6] + file)
        }
        val vmOptions = getVmOptions(item)
        val header = vmOptions.header
        // A missing platform or label stops write here, since fail never returns normally.
        val toolboxHeader = model.platform?.label ?: run {
            ErrorReporter.fail(strings[2])
        }
        // vmOptions is read once, so the path check below uses values from before this header
        // rewrite.
        if (header != toolboxHeader) {
            VX.b(strings[13] + header + strings[15] + toolboxHeader)
            VmOptionsFiles.withVmOptions(file,ValueSetter(toolboxHeader))
            FileManager.refreshVmoptions(item)
        }

        val spacePath = resolvePath(vmOptions)
        val toolboxPath = model.platform?.dataLocation
        // A null dataLocation never equals the resolved path, which is at worst "", so in that
        // case null is passed to ConfigPathWriter.
        if (spacePath != toolboxPath) {

            VX.b(strings[16] + spacePath + strings[5] + toolboxPath)
            VmOptionsFiles.withVmOptions(file,ConfigPathWriter(toolboxPath))
            FileManager.refreshVmoptions(item)
        }
    }

    private fun getVmOptions(item: InstalledItem): ConfigFile {
        val file = VmOptionsFiles.getBackupFile(item as FileLocation)
        return ConfigFile.read(file)
    }

    /**
     * Entries 4 and 9 are the keys for the config and system paths; if either is missing or they
     * share no expected parent, the result is "".
     */
    private fun resolvePath(vmoptions: ConfigFile): String {
        return VmOptionsFiles.resolveCanonicalPath(
            vmoptions[strings[4]],
            vmoptions[strings[9]]
        )
    }

    /**
     * The product code is parsed as a ConfigFile; if it has no header, the code is logged and
     * entry 3 is returned instead.
     */
    private fun resolveFileName(platformData: PlatformData): String {
        val suffix: String = platformData.productCode
        val header = ConfigFile.parse(suffix).header
        if (header == null) {
            VX.d(strings[1] + suffix)
            return strings[3]
        } else {
            return header
        }
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table used by the updater
        init {
            // There are 17 slots: the first section is decoded with key 120, and the second
            // continues from count with key 57.
            val decoded = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var chunkLength = 47
            var offset = -1
            while (true) {
                offset++
                decoded[count++] = decode(120, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= data.length) break
                chunkLength = data[offset].code
            }
            data = ""
            chunkLength = 4
            offset = -1
            while (true) {
                offset++
                decoded[count++] = decode(57, toChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= data.length) break
                chunkLength = data[offset].code
            }
            strings = decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks are XORed with 0x58 before decode runs.
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 4
                    1 -> 102
                    2 -> 100
                    3 -> 121
                    4 -> 68
                    5 -> 110
                    else -> 88
                }
                // At index 0 the mask is 4, so with key 120 the character is XORed with 124, and
                // with key 57 it is XORed with 61.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
