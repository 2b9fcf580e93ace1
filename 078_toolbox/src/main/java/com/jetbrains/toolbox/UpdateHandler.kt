/*
 * Reports and applies updates for one tool through the ComponentFactory hooks. getInfo reads the
 * local version file and the backup properties file into a new item object and adds a root path
 * from resolvePath. install first re-runs getInfo and loads the saved parameters. It then takes
 * one of two branches: the first applies ConfigCopyAction and notifies the state manager, and the
 * second saves the parameters and rewrites the backup properties file when a compared value has
 * changed. The companion holds its own unpacked string tables, which the class reads too, plus
 * helpers that report the backup file path and normalize paths.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import org.tinylog.a.W7

// Every chunk after the first one of a packed string is preceded by a char holding its length.
private fun unpackStrings(packed: String, firstLength: Int, key: Int, table: IntArray, singleCharMask: Int, into: MutableList<String>) {
    var length = firstLength
    var start = 0
    while (true) {
        val chars = packed.substring(start, start + length).toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor singleCharMask).toChar()
        for (i in chars.indices) chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
        into += String(chars).intern()
        start += length
        if (start >= packed.length) return
        length = packed[start].code
        start++
    }
}

/**
 * Handles updates for a specific Tool.
 */
class UpdateHandler(private val installRequest: InstallRequest) : ComponentFactory {
    /**
     * Returns null when the channel has no local tool or its path is empty; any error loading the
     * properties file goes to fail with the cause's message appended.
     */
    override fun getInfo(channelInfo: Checks): fR? {
        val localFile = channelInfo.details().localTool() ?: return null
        if (localFile.path().isEmpty()) return null

        return ItemUtils.newObject().apply {
            a(strings[1], readVersion(localFile))
            val props = try {
                loadPropertiesFile(channelInfo)
            } catch (e: Throwable) {
                fail("${strings[27]}${strings[12]}${e.message}", e)
            }
            a(strings[22], props.version())
            val rootDirPath = resolvePath(props.getProperty(strings[4]), props.getProperty(strings[19])) ?: ""
            a(strings[28], rootDirPath)
        }
    }

    private fun readVersion(channel: ToolInfo): String {
        val versionFile = channel.versionFile()

        // When the version file gives no version, the file is logged and a fixed table string is
        // returned instead.
        return PropertiesFile.of(versionFile).version() ?: run {
            W7.i.d("${strings[11]}${versionFile}")
            strings[2]
        }
    }

    /**
     * Reads the sibling backup file, named after the channel file plus a suffix, not the channel
     * file itself.
     */
    private fun loadPropertiesFile(channelInfo: Checks): PropertiesFile {
        val toolFile = getBackupFile(channelInfo)

        return PropertiesFile.load(toolFile)
    }

    override fun getName(): String = strings[0]

    override fun install(channelInfo: fR, checks: Checks) {
        W7.i.b("${strings[25]}${channelInfo}")

        // Errors from getInfo are passed to fail with their message; a null result, meaning no
        // local tool, ends the install without any change.
        val updateInfo = try {
            getInfo(checks)
        } catch (e: Throwable) {
            fail("${strings[8]}${strings[17]}${e.message}", e)
        } ?: return

        // A null parameter set is replaced by a fresh ItemUtils.newObject(), so saveParameters
        // below always receives an object.
        val parameters = try {
            installRequest.loadParameters(checks)
        } catch (e: Throwable) {
            fail("${strings[5]}${strings[17]}${e.message}", e)
        } ?: ItemUtils.newObject()

        // When channelInfo has a value under this key, the config-copy update runs instead of the
        // normal path. A failure there is only logged, and onInstall is still called before
        // returning, so the parameters and the properties file are left as they were.
        if (InstallRequest.reader.get(channelInfo, strings[23]) != null) {
            try { installRequest.update(checks.id(), ConfigCopyAction) }
            catch (e: Throwable) { W7.i.d(e, "${strings[14]}${e.message}") }
            AppInstaller.stateManager.onInstall(checks)

            return
        }

        try {
            installRequest.saveParameters(checks, parameters)
        } catch (e: Throwable) {
            fail("${strings[9]}${strings[17]}${e.message}", e)
        }

        val destinationFile = getBackupFile(checks)

        // The backup properties file must already exist, because the version rewrite below loads
        // and saves it.
        if (!destinationFile.exists()) fail("${strings[21]}${destinationFile}")

        val versionBefore = loadPropertiesFile(checks).version()
        val newVersion = InstallRequest.reader.getString(channelInfo, strings[20]) ?: fail(strings[6])

        // The version is written only when it changes. installInto runs once for each changed
        // value, so it runs twice when both this value and the later one differ.
        if (versionBefore != newVersion) {
            W7.i.b("${strings[18]}${versionBefore}${strings[10]}${newVersion}")
            withFileInfo(destinationFile) { it.setProperty(newVersion) }
            AppInstaller.stateManager.installInto(checks)
        }

        // The old value is read from the item that getInfo built and the new one from channelInfo;
        // if both are null they compare equal and no rewrite happens.
        val oldBootScriptVersion = InstallRequest.reader.getString(updateInfo, strings[15])
        val newBootScriptVersion = InstallRequest.reader.getString(channelInfo, strings[15])
        if (oldBootScriptVersion != newBootScriptVersion) {
            W7.i.b("${strings[13]}${oldBootScriptVersion}${strings[26]}${newBootScriptVersion}")
            withFileInfo(destinationFile) { it.setProperty(newBootScriptVersion) }
            AppInstaller.stateManager.installInto(checks)
        }
    }

    /**
     * Helper object for Tools installation.
     */
    companion object PathHelper {
        /**
         * These private entries are visible to the enclosing class, which is where the class's
         * strings[...] lookups resolve.
         */
        private val strings: Array<String> = mutableListOf<String>().also {
            val table = intArrayOf(20, 106, 65, 68, 70, 70, 99)
            unpackStrings("", 17, 110, table, 0x63, it)
            unpackStrings("", 20, 83, table, 0x63, it)
        }.toTypedArray()

        private val pathStrings: Array<String> = mutableListOf<String>().also {
            val table = intArrayOf(126, 41, 78, 25, 37, 69, 58)
            unpackStrings("", 5, 11, table, 0x3a, it)
            unpackStrings("", 39, 87, table, 0x3a, it)
        }.toTypedArray()

        /**
         * Adds the backup file's absolute path to the installer only when the file exists on disk;
         * otherwise the path is only logged.
         */
        fun reportPath(entry: ProjectEntry, installer: AbstractPackageInstaller) {
            val toolInstaller = getBackupFile(entry.checks())

            if (toolInstaller.exists()) {
                installer.addPath(toolInstaller.absolutePath)
            } else {
                W7.i.d("${pathStrings[6]}${toolInstaller}")
            }
        }

        fun normalizePath(file: File): String {
            // canonicalPath resolves the file's path before any replacement; the replace step
            // applies only when SystemUtils reports a Mac.
            val canonicalPath = file.canonicalPath
            return if (SystemUtils.isMac) canonicalPath.replace("", pathStrings[4])
            else canonicalPath
        }
    }
}
