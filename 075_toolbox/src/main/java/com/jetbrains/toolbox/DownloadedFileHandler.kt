/*
 * Handles an app's downloaded package by recording a path under outputDir and registering entries
 * for it. On start, update and cancel, installFromPackage stores the path in the install-directory
 * marker, writes cache bytes and puts the path with its key–value map into ConfigStore's registry.
 * On uninstall, the stored path is read back once through readCachedOrCompute and that file is
 * deleted. The constructor makes sure outputDir exists first.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class DownloadedFileHandler(
    private val outputDir: String,
    registry: Listener,
) : AbstractFileBackedHandler(registry) {


    /**
     * Only the last directory level is created, because mkdir does not make parents. mkdir's false
     * result is not checked, and a thrown error is only logged.
     */
    init {
        val directory = File(outputDir)
        if (!directory.exists()) {
            try {
                directory.mkdir()
            } catch (e: Throwable) {
                W7.i.c(e)
            }
        }
    }

    override val displayName: String
        get() = messages3[10]

    override fun onStart(app: AppItem) {
        installFromPackage(app)
    }

    override fun onUpdate(install: AppItem, upgrade: AppItem) {
        // Only the installed item is registered, and the upgrade item is ignored.
        installFromPackage(install)
    }

    override fun onStop(instance: AppItem) = Unit

    override fun onUninstall(extension: AppItem) {
        // The same empty file-name test as in installFromPackage, so apps that were never
        // registered are skipped.
        if (extension.source.versionInfo.fileName().isNotEmpty()) {
            val path = readCachedOrCompute(extension)
            val file = File(path)

            if (file.exists()) {
                // A failed delete is reported, yet the flush below still runs.
                if (!file.delete()) {
                    ErrorReporter.wrapError("${messages3[12]}${path}.")
                }
                ConfigStore.flush()
            }
        }
    }

    override fun onCancel(base: AppItem) {
        installFromPackage(base)
    }


    override fun buildPath(app: AppItem, name: String): String {
        // The channel suffix is empty for one specific channelId. For ids with a certain prefix,
        // the first two chars are dropped, e.g. a seven-char id becomes five chars. Any other id
        // is used in full.
        val channelName =
            if (app.channelId == messages3[11]) "" else if (app.channelId.startsWith(messages3[17])) {
                app.channelId.drop(2)
            } else app.channelId

        var prefix: String? = name
        // When the source has a location, its channel replaces the name that was passed in.
        app.source.location?.let { prefix = it.channel }

        return File(
            outputDir, prefix +
                    channelName + messages3[0]
        ).absolutePath
    }

    private fun showNotification(path: String, channelName: String) {
        FileSetCollector.collector.scan(
            message = NotificationMessage(path, channelName)
        )
    }

    private fun installFromPackage(app: AppItem) {
        val src = app.source
        val fileName = src.versionInfo.fileName()
        // When there is no file name, nothing is stored, so no marker is written for a later
        // uninstall.
        if (fileName.isEmpty()) {
            return
        }

        // Writes the marker first, so onUninstall can later find the same path even if buildPath's
        // inputs change.
        val propertyFile = storeResult(app) // store result for app
        // A second marker, separate from the one storeResult writes, is removed if it exists.
        val markerFile = File(app.installPath, messages3[8])
        if (markerFile.exists()) {
            markerFile.delete()
        }


        val storeFile = File(app.channelInfo.directory, messages3[26])
        val cacheData = ConfigStore.load(src, storeFile)
        // The cache file is written only when load returns bytes; otherwise any existing file is
        // left as it was.
        if (cacheData != null) {
            storeFile.writeBytes(cacheData)
        }

        val file = FileUtils.resolveSafe(
            File(app.installPath),
            fileName
        )

        var revInfo = getVersionTag(app)
        // Fallback: prefixedName, plus a space and the current revision unless channelId matches
        // one specific entry.
        if (revInfo.isEmpty()) {
            revInfo = app.source.prefixedName
            if (app.channelId != messages3[21]) {
                revInfo += " ${src.revisions.current()}"
            }
        }

        // The same channel is used for both the notification and the registry entry.
        val channelName = src.location?.channel ?: messages3[2]
        showNotification(propertyFile, channelName)
        // The registry entry is keyed by propertyFile. It holds the version text, the cache file,
        // the channel, the label, the quoted package path and fixed entries from the table.
        ConfigStore.putFileToRegistry(
            propertyFile,
            mapOf(
                messages3[24] to revInfo,
                messages3[22] to storeFile.absolutePath,
                messages3[16] to channelName,
                messages3[13] to src.labelWithName,
                messages3[18] to "\"" + file.absolutePath + messages3[14],
                messages3[29] to messages3[15],
                messages3[9] to messages3[5],
                messages3[3] to messages3[23],
                messages3[27] to messages3[25],
            )
        )

    }

    companion object {
        private val messages3: Array<String> = run {
            val table = arrayOfNulls<String>(30)
            val next = decodeSegment(table, 0, "", 8, 95)
            decodeSegment(table, next, "", 8, 57)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        // Each entry after the first is preceded by a char holding its length.
        private fun decodeSegment(table: Array<String?>, start: Int, source: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                table[index++] = decode(key, mask(source.substring(position, position + length)))
                position += length
                if (position >= source.length) {
                    return index
                }
                length = source[position].code
            }
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 92
                    1 -> 64
                    2 -> 36
                    3 -> 86
                    4 -> 109
                    5 -> 33
                    else -> 25
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }


}
