/*
 * Keeps a tool's options file and the model's intellijPlatform settings in step, as an
 * ItemHandler2. handle parses the file that FileUtils.getBackupFile points at and fills
 * LauncherSettings with its header value, a version and a data location. applyChanges works the
 * other way: it saves the loaded settings and re-parses the file. Then, for the JRE path and for
 * the data location, whenever file and model differ it writes the model's value into the file
 * under lock and refreshes the tool. The companion opens that same file through an installer and
 * normalizes paths.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppSettings2
import com.jetbrains.toolbox.serialization.FeedState
import com.jetbrains.toolbox.serialization.LauncherSettings
import com.jetbrains.toolbox.serialization.ProductDescriptor2
import com.jetbrains.toolbox.server.ItemHandleFactory
import java.io.File
import org.tinylog.kotlin.Logger

private val STRINGS: Array<String> = decodeStrings(
    18, 0x3a, intArrayOf(65, 33, 104, 65, 82, 47, 58),
    Triple("", 'D', 69),
    Triple("", '\u0011', 119)
)

private val HELPER_STRINGS: Array<String> = decodeStrings(
    8, 0x59, intArrayOf(93, 27, 55, 125, 7, 59, 89),
    Triple("", '\u0014', 45),
    Triple("", '\u0012', 10)
)

// Decodes the string table: each segment is a run of length-prefixed chunks XOR-ed with the segment's key
private fun decodeStrings(
    count: Int,
    singleCharMask: Int,
    mask: IntArray,
    vararg segments: Triple<String, Char, Int>
): Array<String> {
    val result = arrayOfNulls<String>(count)
    var index = 0
    for ((data, firstLength, key) in segments) {
        var chunkLength = firstLength.code
        var position = -1
        while (true) {
            position++
            val chars = data.substring(position, position + chunkLength).toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleCharMask).toChar()
            }
            for (k in chars.indices) {
                chars[k] = (chars[k].code xor (key xor mask[k % 7])).toChar()
            }
            result[index++] = String(chars).intern()
            position += chunkLength
            if (position >= data.length) {
                break
            }
            // The character right after a chunk gives the next chunk's length, and the loop's
            // increment then skips it. So with a first length of 3, the next chunk starts at index
            // 4.
            chunkLength = data[position].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

class VmOptionsSynchronizer(private val source: SettingsStore, private val toolRetriever: ItemHandleFactory):
    ItemHandler2 {

    override fun handle(item: InstalledTool, model: AppSettings2) {
        // Returns without touching the model when the tool has no product descriptor or its
        // userVmOptionsPath is empty.
        val platformData = item.settings.productDescriptor ?: return
        if (platformData.userVmOptionsPath.isEmpty() ) {
            return
        }
        val message = STRINGS[1]
        // A read or parse failure is rethrown with the original exception as cause. throwWithCause
        // never returns normally, which is what lets this try expression yield an OptionsFile.
        val vmOptionsFile = try {
            readVmOptions(item)
        } catch (ex: Throwable) {
            ErrorThrower.throwWithCause(message + STRINGS[4] + ex.message, ex)
        }
        model.intellijPlatform = LauncherSettings(
            jrePath = vmOptionsFile.headerValue,
            version = resolveVersion(platformData),
            dataLocation = buildVmOptionsKey(vmOptionsFile) )
    }

    private fun buildVmOptionsKey(vmOptionsFile: OptionsFile) = FileUtils.resolveCanonicalPath(vmOptionsFile.getProperty(STRINGS[13]), vmOptionsFile.getProperty(STRINGS[7]))

    // Persists the local settings, then writes the model's values back into the options file
    override suspend fun applyChanges(item: InstalledTool, model: AppSettings2) {
        // Load the local settings
        val localItem = source.loadSettings(item)

        // Persist the settings back to the source
        try {
            // The settings just loaded are written back unchanged. A failure here stops the method
            // before the options file is read.
            source.saveSettings(item, localItem)
        } catch (ex: Throwable) {
            ErrorThrower.throwWithCause(STRINGS[10] + ex.message, ex)
        }

        val settingsFile = FileUtils.getBackupFile(item)
        if (!settingsFile.exists()) {
            ErrorThrower.throwWithCause("${STRINGS[15]}$settingsFile")
        }

        // Both comparisons below use this one parse, taken before either write happens.
        val vmOptionsFile = readVmOptions(item)

        val newJre = vmOptionsFile.headerValue
        val idePlatform = model.intellijPlatform
        // A model with no intellijPlatform or no jrePath is an error, since there is no value to
        // write into the file.
        val jrePath = idePlatform?.jrePath
            ?: run {
                ErrorThrower.throwWithCause(STRINGS[14])
            }

        // When the file's header differs from the model's JRE path, the model's value is written
        // into the file under lock and the tool is refreshed.
        if (newJre != jrePath) {
            Logger.info("${STRINGS[16]}$newJre${STRINGS[2]}$jrePath")
            FileUtils.useLock(settingsFile, SetStringConsumer(jrePath))
            VmOptionsUpdater.refreshItem(ItemInstaller.lifecycle, item, toolRetriever)
        }

        val newDataPaths = buildVmOptionsKey(vmOptionsFile)
        val oldDataPaths = model.intellijPlatform?.dataLocation

        // The data location follows the same pattern: the model's dataLocation, which may be null,
        // is handed to DirectoryPathsConsumer.
        if (newDataPaths != oldDataPaths) {
            Logger.info("${STRINGS[5]}$newDataPaths${STRINGS[12]}$oldDataPaths")
            FileUtils.useLock(settingsFile, DirectoryPathsConsumer(oldDataPaths))
            VmOptionsUpdater.refreshItem(ItemInstaller.lifecycle, item, toolRetriever)
        }

    }

    // Parses the options file of the local tool
    private fun readVmOptions(localItem: InstalledTool): OptionsFile {
        val settingsFile = FileUtils.getBackupFile(localItem)

        return OptionsFile.parser.parse(settingsFile)
    }

    /**
     * Parses the descriptor's vmOptionsContent text rather than the file on disk. If that text has
     * no header, it logs the content and returns the fallback entry STRINGS[9].
     */
    private fun resolveVersion(platformData: ProductDescriptor2): String {
        val versionContent = platformData.vmOptionsContent
        val headerValueFromContent = OptionsFile.parser.parse(versionContent).headerValue
        if (headerValueFromContent == null) {
            Logger.c("${STRINGS[0]}$versionContent")
            return STRINGS[9]
        }
        return headerValueFromContent
    }

    companion object OsIntegrationHelper {
        /**
         * Logs and returns when the tool's options file does not exist; otherwise it passes the
         * file's absolute path to the installer's openFile.
         */
        fun addToOsIntegration(entry: FeedState, osIntegrationManager: BaseInstaller) {
            val settingsFile = FileUtils.getBackupFile(entry.currentItem)

            if (!settingsFile.exists()) {
                Logger.c(HELPER_STRINGS[7] + settingsFile)
                return
            }

            val absolutePath = settingsFile.absolutePath

            osIntegrationManager.openFile(absolutePath)
        }

        fun normalizePath(path: File) =
            if (Settings.instance.isWindowsOs()) {
                path.canonicalPath.replace("", HELPER_STRINGS[2])
            } else {
                path.canonicalPath
            }
    }
}
