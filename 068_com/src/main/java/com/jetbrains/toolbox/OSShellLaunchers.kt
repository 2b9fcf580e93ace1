/*
 * Maintains one shell launcher per application item in a configured links folder, driven by the
 * install, change, refresh and uninstall events of ApplicationHandler. Install, change and refresh
 * all call createShellScript, and uninstall calls removeShellScript. Both run under one Mutex, so
 * reads and writes of the marker file do not interleave. A marker file in the item's channel
 * directory records the launcher path written last time, so every run deletes that launcher before
 * making a new one. Log messages and fixed path parts come from two XOR-encoded string tables held
 * in the companion.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class OSShellLaunchers(
    private val mySelfSettings: SettingsManagerImpl,
    private val myNameResolver: OSShellLaunchersScriptNameResolver,
) : ApplicationHandler() {
    override val name: String = strings[6]

    /**
     * Shared by createShellScript and removeShellScript, so each delete-then-write sequence on a
     * marker file and its launcher runs without another one interleaving.
     */
    private var myLock = Mutex()

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        createShellScript(item)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress,
    ) {
        createShellScript(item)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
        removeShellScript(item)
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        createShellScript(item)
    }

    /**
     * Acts only on items that have an IntelliJ platform or whose application type matches the
     * table entry. It deletes the previously recorded launcher, writes the new path to the marker,
     * and then creates either a link or Windows script into the application directory or a
     * generated launcher script.
     */
    suspend fun createShellScript(item: LocalFeedItem) {
        myLock.withLock {
            val isIntelliJBased = item.feedItem.intelliJPlatform != null
            val isHardlink = item.feedItem.applicationType == strings[3]
            if (!isIntelliJBased && !isHardlink)
                return

            // update the target link
            loadAndRemoveLinkFile(item)
            // If no name resolves, the old launcher and its marker are already deleted, so the
            // item is left without any launcher.
            val linkFileName = resolveLinkFileName(item) ?: return

            // the marker file records the name of the created link file
            val markerFile = resolveMarkerFile(item)
            // The marker is written before the launcher exists, so a launcher that fails to be
            // created below is still recorded, and the next run tries to delete it.
            markerFile.parentFile.mkdirs()
            markerFile.writeText(linkFileName)

            val linkFile = File(linkFileName)
            linkFile.parentFile.mkdirs()
            // The hardlink case takes priority when an item matches both conditions.
            if (isHardlink) {
                // when it's a hardlink, we link to a path inside the application directory
                runInterruptible(Dispatchers.IO) {
                    val targetPath =
                        when {
                            // Each branch builds a fixed path below item.applicationDir from table
                            // entries; the Windows path has one segment fewer than the Linux and
                            // macOS paths.
                            OS.isLinux ->
                                Path.of(
                                    item.applicationDir,
                                    shellStrings[3],
                                    shellStrings[13],
                                    shellStrings[4],
                                    shellStrings[1],
                                )

                            OS.isMac ->
                                Path.of(
                                    item.applicationDir,
                                    shellStrings[16],
                                    shellStrings[14],
                                    shellStrings[7],
                                    shellStrings[12],
                                )

                            OS.isWindows ->
                                Path.of(
                                    item.applicationDir,
                                    shellStrings[14],
                                    shellStrings[7],
                                    shellStrings[9],
                                )

                            else -> error(shellStrings[11])
                        }
                    // An unsupported OS throws from the when above, outside this runCatching, so
                    // the error leaves createShellScript; failures while writing the script or
                    // creating the link are only logged.
                    kotlin.runCatching {
                        if (OS.isWindows) {
                            // on windows we write a script file instead of a link
                            linkFile.writeText(
                                (shellStrings[8] + targetPath + shellStrings[6]).trimMargin(),
                                OS.systemCharset,
                            )
                            Logger.info(shellStrings[2] + linkFile + shellStrings[0] + targetPath)
                        } else {
                            // symbolic link
                            Files.createSymbolicLink(linkFile.toPath(), targetPath)
                            Logger.info(shellStrings[10] + linkFile + shellStrings[15] + targetPath)
                        }
                    }.onFailure {
                        Logger.error(it, shellStrings[5])
                    }
                }
            } else if (isIntelliJBased) {
                // when it's an IDE, we write a launcher script
                val scriptContent =
                    kotlin.runCatching {
                        OSShellLaunchersGenerator.generateShellScript(item)
                    }.getOrElse {
                        Logger.error(it, strings[4])
                        // Returning here leaves the marker written but no launcher file.
                        return
                    }
                linkFile.writeText(scriptContent, OS.systemCharset)
                if (!OS.isWindows) {
                    // Readable and executable by all users, writable only by the owner.
                    linkFile.setReadable(true, false)
                    linkFile.setWritable(true, true)
                    linkFile.setExecutable(true, false)
                }
                Logger.debug(strings[10] + linkFile)
            }
        }
    }

    /**
     * Deletes the launcher recorded in the marker and the marker itself, using the same item
     * filter as createShellScript.
     */
    private suspend fun removeShellScript(item: LocalFeedItem): Unit =
        myLock.withLock {
            val isIntelliJBased = item.feedItem.intelliJPlatform != null
            val isHardlink = item.feedItem.applicationType == strings[2]
            if (!isIntelliJBased && !isHardlink) return

            // load the target filename used for this item in the last installation
            val linkFileName = loadAndRemoveLinkFile(item)
            val targetLinkFileName = resolveLinkFileName(item)
            // also remove a file at the current link name if it differs from the recorded one
            if (targetLinkFileName != null && linkFileName != targetLinkFileName) {
                // Covers a launcher at the currently resolved name that the marker did not record,
                // for example when the marker was missing or the resolver now gives a different
                // name.
                File(targetLinkFileName).delete()
                Logger.debug(strings[11] + targetLinkFileName)
            }
        }

    /**
     * Gives null when the links folder setting is unset, when the resolver has no name for the
     * item, or when isAllowedFilename rejects that name. Otherwise it joins the two, so folder
     * "/home/u/bin" and name "idea" become "/home/u/bin/idea".
     */
    private fun resolveLinkFileName(item: LocalFeedItem): String? {
        val folderPath =
            mySelfSettings.shellLinksFolderOrDefault
                ?: return null

        val filename =
            myNameResolver.resolveItemPath(item)
                ?: run {
                    Logger.debug(strings[16] + item + strings[1])
                    return null
                }

        if (!isAllowedFilename(filename)) {
            Logger.debug(strings[9] + filename + strings[13])
            return null
        }

        return folderPath + File.separator + filename
    }

    // loads and removes the file which records created shell link during the last installation
    private fun loadAndRemoveLinkFile(item: LocalFeedItem): String {
        var linkFileName = ""
        val markerFile = resolveMarkerFile(item)
        // Only a marker shorter than 1024 bytes is read, so an oversized file is never loaded or
        // treated as a path.
        if (markerFile.exists() && markerFile.length() < 1024L) {
            linkFileName = markerFile.readText()
            File(linkFileName).delete()
            Logger.debug(strings[15] + linkFileName)
        }
        // The marker is always deleted, even when it was too large to read, and the empty default
        // is returned in that case.
        markerFile.delete()
        return linkFileName
    }

    /**
     * Public, and rebuilt on every call, from the channel directory and a fixed table entry.
     */
    fun resolveMarkerFile(item: LocalFeedItem) = File(item.channel.channelDirectory, strings[8])

    private companion object {
        // encoded string tables, each read from two data segments of length-prefixed chunks
        private val strings: Array<String> =
            decodeTable(17, "", 14, 24, "", 25, 23, intArrayOf(37, 75, 46, 25, 20, 96, 44), 0x2c)

        private val shellStrings: Array<String> =
            decodeTable(17, "", 4, 14, "", 4, 26, intArrayOf(119, 101, 10, 40, 24, 8, 119), 0x77)

        // Fills size slots from two segments. Each segment gives the length of its first chunk,
        // and every later chunk's length is the char code of the single char that follows the
        // previous chunk.
        private fun decodeTable(
            size: Int,
            firstData: String,
            firstLength: Int,
            firstKey: Int,
            secondData: String,
            secondLength: Int,
            secondKey: Int,
            keys: IntArray,
            singleKey: Int,
        ): Array<String> {
            val result = arrayOfNulls<String>(size)
            var index = 0
            val segments =
                listOf(
                    Triple(firstData, firstLength, firstKey),
                    Triple(secondData, secondLength, secondKey),
                )
            for ((data, initialLength, key) in segments) {
                var position = -1
                var length = initialLength
                while (true) {
                    // The increment skips the length char. For data "ABC" + char(2) + "DE" with
                    // initial length 3, the chunks are "ABC" (position 0), then "DE" (position 4),
                    // and the loop stops at position 6.
                    position++
                    result[index++] = decodeChunk(key, data.substring(position, position + length), keys, singleKey)
                    position += length
                    if (position >= data.length) break
                    length = data[position].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decodeChunk(key: Int, chunk: String, keys: IntArray, singleKey: Int): String {
            val chars = chunk.toCharArray()
            // A one-char chunk is first XORed with singleKey, so it gets one more XOR step than
            // longer chunks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleKey).toChar()
            }
            for (i in chars.indices) {
                // The mask repeats every seven chars; the char at index 8, for example, uses key
                // xor keys[1].
                chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
