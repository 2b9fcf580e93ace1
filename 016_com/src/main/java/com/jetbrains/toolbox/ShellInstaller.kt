/*
 * Keeps one script file per app inside installDir and tracks its path through the inherited state
 * file. onPrepare, onMigrate and onCancel all run installPackage, which records the script path,
 * refreshes the app's launch script and fills the script through the shared ConfigWriter. onFinish
 * reads the recorded path back and deletes that script. The string table and notifier live in the
 * companion, so every instance shares them.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

internal class ShellInstaller(private val installDir: String, storage: Storage) : FileBasedInstaller(storage) {
    /**
     * Creates installDir only when it is missing; a thrown error goes to W8.i.c and construction
     * still completes.
     */
    init {
        val file = File(installDir)
        if (!file.exists()) {
            try {
                file.mkdir()
            } catch (e: Throwable) {
                W8.i.c(e)
            }
        }
    }

    override fun getName(): String {
        return strings5[1]
    }

    override fun onPrepare(location: InstalledApp) {
        installPackage(location)
    }

    override fun onMigrate(target: InstalledApp, supportedApi: InstalledApp) {
        // Only the new app is installed; the old one is ignored.
        installPackage(target)
    }

    override fun onRemove(location: InstalledApp) {
    }

    override fun onFinish(location: InstalledApp) {
        val manifest = location.manifest
        val scriptPath = manifest.config.executablePath
        // Apps without an executable path return before loadState, so their state file is left in
        // place.
        if (scriptPath.isEmpty()) return

        val path = loadState(location)
        val file = File(path)
        if (file.exists()) {
            // A delete that returns false goes to throwAllWithMessage with the path; reloadConfig
            // runs only when the script file existed.
            if (!file.delete()) {
                throwAllWithMessage(strings5[22] + path + '.')
            }
            notifier.reloadConfig()
        }
    }

    override fun onCancel(location: InstalledApp) {
        installPackage(location)
    }

    override fun buildPath(info: InstalledApp, existingPath: String): String {
        // One specific product name gets an empty short name; names starting with the table's
        // prefix lose their first two characters.
        val shortName = if (info.productName == strings5[12]) "" else {
            if (info.productName.startsWith(strings5[24])) info.productName.drop(2) else info.productName
        }
        // Without an icon build number the caller's fallback is used. Coming from persistState,
        // that is the manifest label, giving label + shortName + suffix under installDir.
        val buildNumber = info.manifest.icon?.buildNumber ?: existingPath
        val scriptName = buildNumber + shortName + strings5[7]
        return File(installDir, scriptName).absolutePath
    }

    private fun showNotification(scriptFile: String, buildNumber: String) {
        ToolboxPathScanner.fileWalker.scanFiles(block = FileExistenceLogger(scriptFile, buildNumber))
    }

    private fun installPackage(location: InstalledApp) {
        val appInfo = location.manifest
        val scriptName = appInfo.config.executablePath
        if (scriptName.isEmpty()) return

        // Recorded first so that onFinish can later find and delete this exact path.
        val scriptFile = persistState(location)
        val scriptTemplate = File(location.installPath, strings5[8])
        if (scriptTemplate.exists()) {
            scriptTemplate.delete()
        }

        // Rewritten only when decodeIfChanged returns bytes; a null result leaves the existing
        // launch script untouched.
        val toolboxLaunchScript = File(location.location.canonicalPath, strings5[2])
        val newLaunchScript = notifier.decodeIfChanged(appInfo, toolboxLaunchScript)
        if (newLaunchScript != null) {
            toolboxLaunchScript.writeBytes(newLaunchScript)
        }

        val targetProgramPath = File(location.installPath).resolveInside(scriptName)

        var appVersion = findInstalledVersion(location)
        // With no recorded version, the manifest label is used, with the version name appended for
        // every product except one.
        if (appVersion.isEmpty()) {
            appVersion = location.manifest.label
            if (location.productName != strings5[29]) {
                appVersion = appVersion + " " + appInfo.versionInfo.versionName
            }
        }
        // A fixed table entry replaces a missing build number.
        val buildNumber = appInfo.icon?.buildNumber ?: strings5[6]
        showNotification(scriptFile, buildNumber)

        // Built as defaults before the manifest entries, so putAll lets any entry with the same
        // key override them.
        val data = mutableMapOf(
            strings5[21] to appVersion,
            strings5[19] to toolboxLaunchScript.absolutePath,
            strings5[23] to buildNumber,
            strings5[16] to appInfo.directoryName,
            strings5[14] to "\"" + targetProgramPath.absolutePath + strings5[9],
            strings5[15] to strings5[0],
            strings5[13] to strings5[28],
            strings5[11] to strings5[26],
            strings5[4] to strings5[3]
        )
        val entries = appInfo.entries
        data.putAll(entries)

        // The shared notifier writes these values into the script file recorded above.
        notifier.updateFile(scriptFile, data)
    }

    companion object {
        private val strings5: Array<String> = decodeStrings()
        /**
         * Created once with a null argument and shared by all instances.
         */
        val notifier = ConfigWriter(null)

        // Decodes the string table in two passes over length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(30)
            var index = 0
            var source = ""
            var length = "".length
            var chunkLength = 3
            var position = -1
            var secondPart = false
            while (true) {
                position++
                val chunk = source.substring(position, position + chunkLength)
                result[index++] = decode(if (secondPart) 83 else 64, prepare(chunk))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                } else if (secondPart) {
                    break
                } else {
                    source = ""
                    length = "".length
                    chunkLength = 11
                    position = -1
                    secondPart = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk gets this extra fixed XOR before the general decode.
                chars[0] = (chars[0].code xor 0x45).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 39
                    1 -> 81
                    2 -> 60
                    3 -> 127
                    4 -> 92
                    5 -> 3
                    else -> 69
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
