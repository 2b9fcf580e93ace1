/*
 * Syncs an app item's VM options backup file with the model's platform settings, in both
 * directions. updateModel reads the file into the model's VmSettings. updateModelAsync first saves
 * channel settings, then writes the model's Java home and data location back into the file
 * wherever they differ, publishing VM_OPTIONS_CHANGED for each change. Messages and property keys
 * come from the companion's decoded string tables.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.cache.Bridge
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.ProductInfo
import com.jetbrains.toolbox.model.ProductSettings
import com.jetbrains.toolbox.model.VmSettings
import java.io.File
import org.tinylog.kotlin.Logger

class VmOptionsUpdater(private val resolver: ChannelSettings, private val settings: Bridge) : ItemHandler {

    override fun updateModel(item: AppItem, model: ProductSettings) {
        // Items with no platform data, or with an empty user options path, leave the model
        // untouched.
        val platformData = item.getDescriptor().getPlatformData() ?: return
        if (platformData.getUserVmoptionsPath().isEmpty()) return
        val failurePrefix = STRINGS[17]
        // Any Throwable from reading, errors included, goes to failWith with the exception's
        // message appended.
        val vmOptions = try {
            readOptionsFile(item)
        } catch (e: Throwable) {
            failWith(failurePrefix.plus(STRINGS[13]).plus(e.message), e)
        }
        model.setPlatform(
            VmSettings(
                vmOptions.getFirstLine(), this.parseOptionsVersion(platformData), this.buildOptionsPath(vmOptions)
            )
        )
    }

    override suspend fun updateModelAsync(item: AppItem, model: ProductSettings) {
        val loadedSettings = this.resolver.loadSettings(item)
        // Settings are saved back before the file is touched, and a failed save goes to failWith.
        try {
            this.resolver.saveSettings(item, loadedSettings)
        } catch (e: Throwable) {
            failWith(STRINGS[1].plus(e.message), e)
        }
        // The cast throws ClassCastException for any item that is not a BaseImageItem.
        val file = PathUtils.getBackupFile(item as BaseImageItem)
        if (!file.exists()) {
            failWith(STRINGS[9].plus(file))
        }
        val vmOptions = this.readOptionsFile(item)
        val firstLine = vmOptions.getFirstLine()
        val jdk = model.getPlatform()?.getJavaHome() ?: failWith(STRINGS[3])
        // For example, a first line of /a/jdk against a Java home of /b/jdk rewrites the file with
        // /b/jdk, while equal values skip both the write and the event.
        if (firstLine != jdk) {
            Logger.info(STRINGS[0].plus(firstLine).plus(STRINGS[5]).plus(jdk))
            PathUtils.useFileSession(file, StringArgAction(jdk))
            ItemEvent.VM_OPTIONS_CHANGED.publish(item, settings)
        }
        // Built from the options read before the Java home rewrite, since the file is not read
        // again between the two checks.
        val buildOptionsPath = buildOptionsPath(vmOptions)
        val dataLocation = model.getPlatform()?.getDataLocation()
        // Each mismatch publishes its own event, so one call can publish twice.
        if (buildOptionsPath != dataLocation) {
            Logger.info(STRINGS[2].plus(buildOptionsPath).plus(STRINGS[15]).plus(dataLocation))
            PathUtils.useFileSession(file, PathInfoAction(dataLocation))
            ItemEvent.VM_OPTIONS_CHANGED.publish(item, settings)
        }
    }

    private fun buildOptionsPath(vmoptions: VmOptions): String? {
        val dataDirectory = vmoptions.getProperty(STRINGS[14])
        val pluginsDirectory = vmoptions.getProperty(STRINGS[12])
        return PathUtils.resolveConfigPath(dataDirectory, pluginsDirectory)
    }

    /**
     * Always reads the backup file location, not the user options path checked in updateModel.
     */
    private fun readOptionsFile(localItem: AppItem): VmOptions {
        val file = PathUtils.getBackupFile(localItem as BaseImageItem)
        val read: VmOptions = VmOptions.Companion.read(file)
        return read
    }

    /**
     * Takes the first line of the product's bundled options content; when there is none, it logs
     * the content and returns a fixed table entry instead of failing.
     */
    private fun parseOptionsVersion(platformData: ProductInfo): String {
        val s = platformData.getVmoptionsContent()
        val version = VmOptions.Companion.parse(s).getFirstLine()
        if (version == null) {
            Logger.c(STRINGS[11].plus(s))
            return STRINGS[7]
        }
        return version
    }

    companion object PathHelper {
        private val STRINGS: Array<String> = decodeStrings(
            18, arrayOf("", ""), intArrayOf(17, 20), intArrayOf(46, 122), 1,
            intArrayOf(62, 28, 36, 5, 45, 32, 1)
        )
        private val PATH_STRINGS: Array<String> = decodeStrings(
            8, arrayOf("", ""), intArrayOf(36, 39), intArrayOf(84, 71), 0x60,
            intArrayOf(111, 99, 89, 77, 81, 16, 96)
        )

        /**
         * A missing file is only logged; otherwise its absolute path is passed to the installer to
         * open.
         */
        fun revealInFolder(entry: LocalEntry, osIntegrationManager: LauncherInstaller) {
            val file = PathUtils.getBackupFile(entry.getCurrentItem() as BaseImageItem)
            if (!file.exists()) {
                Logger.c(PATH_STRINGS[6].plus(file))
            } else {
                val absolutePath = file.absolutePath
                osIntegrationManager.openFile(absolutePath)
            }
        }

        /**
         * On other systems the path is returned exactly as canonicalPath gives it, and
         * canonicalPath may throw IOException.
         */
        fun canonicalPath(path: File): String {
            return if (OsInfo.isWindowsOs()) path.canonicalPath.replace("", PATH_STRINGS[4]) else path.canonicalPath
        }
    }
}

/**
 * Rebuilds a string table stored as length-prefixed chunks; the first chunk of each literal
 * has its length given separately and every chunk is xor-masked by key and position.
 */
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(
    count: Int,
    literals: Array<String>,
    firstLengths: IntArray,
    keys: IntArray,
    singleMask: Int,
    masks: IntArray
): Array<String> {
    val result = arrayOfNulls<String>(count)
    var index = 0
    for (part in literals.indices) {
        val encoded = literals[part]
        var length = firstLengths[part]
        var start = 0
        while (true) {
            val chars = encoded.substring(start, start + length).toCharArray()
            // Single-character chunks get an extra xor with singleMask before the shared key mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleMask).toChar()
            }
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (keys[part] xor masks[i % 7])).toChar()
            }
            result[index++] = String(chars).intern()
            start += length
            if (start >= encoded.length) break
            // After the first chunk, each chunk's length is the code of the character just before
            // it, and start then skips that character.
            length = encoded[start].code
            start++
        }
    }
    return result as Array<String>
}
