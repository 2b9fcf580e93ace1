/*
 * Keeps one generated file per app under installDir. On start, update and repair it saves the
 * target path in the app's cache file, refreshes a stored file in the app's cache directory if the
 * shared reporter reports a change, starts a LogFileChecker scan and writes a property map to the
 * target. On uninstall it reads the path back through loadContent and deletes the target. Each of
 * these entry points returns early when the app's credentials value is empty.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.io.File

class ScriptActionHandler(private val installDir: String, context: AbstractLocalStore) : FileActionHandler(context) {

    /**
     * Only thrown errors are logged; a false result from mkdir is ignored, so later writes into
     * installDir can still fail.
     */
    init {
        val installDirFile = File(installDir)

        if (!installDirFile.exists()) {
            try {
                installDirFile.mkdir()
            } catch (e: Throwable) {
                W7.i.c(e)
            }

        }
    }

    override val id: String
        get() = strings[15]

    override fun onStart(app: InstalledApp) {
        installPackage(app)
    }

    override fun onUpdate(app: InstalledApp, prevApp: InstalledApp) {
        installPackage(app)
    }

    override fun onStop(app: InstalledApp) {
    }

    override fun onUninstall(app: InstalledApp) {
        // With no credentials value, installPackage wrote nothing, so there is nothing to remove.
        if (app.settings.credentials.value.isEmpty()) return

        // loadContent deletes the cache file, so a repeated uninstall falls back to a path rebuilt
        // by buildPath.
        val fileName = loadContent(app)
        val path = File(fileName)

        if (path.exists()) {
            val result = path.delete()

            if (!result) {
                CompositeThrower.throwAggregate("${strings[26]}$fileName.")
            }

            reporter.applyFile()
        }
    }

    override fun onRepair(app: InstalledApp) {
        installPackage(app)
    }

    override fun buildPath(app: InstalledApp, key: String): String {
        // One channel id gives no suffix, ids with the strings[2] prefix lose their first two
        // characters (drop(2) turns "xy123" into "123"), and any other id is used whole.
        val channel = when {
            app.channelId == strings[7] -> ""
            app.channelId.startsWith(strings[2]) -> app.channelId.drop(2)
            else -> app.channelId
        }
        // A non-null product channel overrides the key from getLabel.
        val keyValue = app.settings.product?.channel ?: key
        val fileName = "${keyValue}${channel}${strings[5]}"
        val targetPath = File(installDir, fileName)

        return targetPath.absolutePath
    }

    private fun launchTask(command: String, path: String) {
        val task = LogFileChecker(command, path)

        ConfigFileScanner.scanFiles(callback = task)
    }

    private fun installPackage(app: InstalledApp) {
        val dockerEnabled = app.settings

        val info = dockerEnabled.credentials.value

        if (info.isEmpty()) return

        // Written first, so the cache file holds the same path that onUninstall later reads.
        val fileName = writeContent(app)

        val cacheFile = File(app.installPath, strings[27])
        if (cacheFile.exists()) {
            cacheFile.delete()
        }

        val storageLocation = File(app.cacheDir.canonicalPath, strings[23])

        // A null result means nothing changed, and the stored file is left as it is.
        val newContent = reporter.decodeIfChanged(dockerEnabled, storageLocation)
        if (newContent != null) {
            val path = storageLocation

            path.writeBytes(newContent)
        }

        val finalLocation = FileUtils2.resolveInside(File(app.installPath), info)
        var metadata = findMetadata(app)

        // Without metadata the prefix is used, with the build version appended unless the channel
        // id equals strings[29].
        if (metadata.isEmpty()) {

            metadata = app.settings.prefix
            if (app.channelId != strings[29]) {
                metadata = "$metadata ${dockerEnabled.buildInfo.version}"
            }
        }

        val channel = dockerEnabled.product?.channel ?: strings[16]
        var command = channel

        launchTask(fileName, command)

        val linkLabel = strings[11] to metadata
        val linkPath = strings[17] to storageLocation.absolutePath
        val linkCommand = strings[25] to command
        val linkInfo = dockerEnabled.suffix
        val separator = strings[3] to linkInfo

        val linkUrl = strings[12] to "\"${finalLocation.absolutePath}${strings[8]}"
        val linkHeight = strings[1] to strings[10]
        val sortProvider = strings[24] to strings[6]
        val linkDescription = strings[13] to strings[18]
        val linkType = strings[28] to strings[9]

        // mapOf keeps insertion order, and a repeated key would keep only its last value.
        val content = mapOf(linkLabel, linkPath, linkCommand, separator, linkUrl, linkHeight, sortProvider, linkDescription, linkType)

        reporter.writeProperties(fileName, content)
    }

    companion object {
        private val strings = Array(30) { "" }

        init {
            // Fills the string table from its encoded, length-prefixed segments.
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", 4, 39), Triple("", 8, 86))) {
                var start = 0
                var length = firstLength
                while (true) {
                    strings[count++] = decode(key, data.substring(start, start + length))
                    start += length
                    if (start >= data.length) break
                    length = data[start].code
                    start++
                }
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            // A one-character piece gets an extra XOR before the per-index XOR with key xor
            // masks[i % 7].
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            val masks = intArrayOf(47, 103, 74, 14, 38, 104, 95)
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
            }
            return String(chars).intern()
        }

        /**
         * A single ConfigFileWriter shared by every instance.
         */
        val reporter = ConfigFileWriter()
    }

}
