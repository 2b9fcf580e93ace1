/*
 * Keeps track of where locally installed applications live on disk and moves them when the install
 * directory setting changes. The constructor reads the configured directory from settings, creates
 * a fixed subdirectory inside it if it is missing, and stores the directory in
 * applicationsDirectory, which every path helper and loader reads. onSettingsChange compares the
 * new setting with the current directory, checks available space, then moves the existing tree
 * with moveLocalItems. That method tries a direct move first and falls back to copying and then
 * deleting the original. On a failure, abortMoveLocalItems writes the old directory back into
 * settings; on success, applicationsDirectory is reassigned before the local feed is refreshed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class LocalApplicationsFeed(settingsManager: SettingsManager, private val notifications: Notifications) {

    /**
     * This holds the current install root and is reassigned only after a relocation succeeds, so
     * during a move it still names the old location.
     */
    private var applicationsDirectory: File

    /**
     * The getter builds a new File on each access, so it follows applicationsDirectory after that
     * field is reassigned.
     */
    private val applicationsDir: File
        get() = File(applicationsDirectory, strings[41])

    init {
        val dir = File(settingsManager.settings.value.getApplicationInstallDirectory())
        Logger.info(strings[43] + dir + strings[9])
        File(dir, strings[1]).takeIf { !it.exists() }?.mkdirs()
        applicationsDirectory = dir
    }

    fun getChannelDir(applicationType: String, channelId: String): File {
        // The path is built as root, a fixed subdirectory, the application type, then the channel
        // id; getInstallDir adds the build number one level below this.
        return File(applicationsDirectory, strings[1]).div(applicationType).div(channelId)
    }


    fun getInstallDir(channelId: String, item: RemoteFeedItem): File {
        return File(getChannelDir(item.applicationType, channelId), item.build)
    }

    fun fetchLocalItems(locals: LocalApplications): List<LocalFeedItem> {
        return LocalApplicationsFeedLoader(applicationsDirectory).start(locals)
    }

    fun refreshItem(channel: LocalChannel, installDir: File, item: RemoteFeedItem): LocalFeedItem {
        if (channel.isDetected) {
            errorResult(strings[33])
        }
        // A new loader is built against the current root on every call. A null result from it
        // throws a NullPointerException because of the non-null assertion.
        return LocalApplicationsFeedLoader(applicationsDirectory).refreshItem(channel, installDir.canonicalPath, item)!!
    }

    suspend fun onSettingsChange(settingsManager: SettingsManagerImpl, locals: LocalApplications) {
        val dir = File(settingsManager.settings.value.getApplicationInstallDirectory())
        // If the setting did not change, nothing needs to move, so no progress modal is shown.
        if (applicationsDirectory == dir) return

        // show modal
        settingsManager.modalActionProgress(i18n.tr(strings[19], dir))

        val homeDir = dir.div(strings[1])
        // A usable-space value of zero or less falls back to freeSpace. If that is not positive
        // either, localSize stays null and the size check below is skipped.
        val availableSpace = homeDir.usableSpace.let { usableSpace ->
            if (usableSpace > 0) {
                usableSpace
            } else {
                homeDir.freeSpace
            }
        }
        val localSize = if (availableSpace > 0) {
            applicationsDir.getDirectoryInfo().size
        } else {
            null
        }
        // For example, 12 GB of installs against 8 GB of available space stops here, and the
        // setting is restored before anything is moved.
        if (localSize != null && localSize > availableSpace) {
            val localSizeFormatted = localSize.humanFileSize()
            val availableSpaceFormatted = availableSpace.humanFileSize()
            Logger.error(strings[40] + localSizeFormatted + strings[45] + availableSpaceFormatted)
            notifications.showErrorMessage(i18n.tr(strings[36], localSize.humanFileSize(), availableSpace.humanFileSize()))
            abortMoveLocalItems(settingsManager)
            return
        }

        // When nothing is installed yet, only the new directory is created.
        if (!applicationsDir.exists()) {
            Logger.info(strings[27])
            homeDir.mkdirs()
        } else {
            try {
                moveLocalItems(applicationsDir, homeDir)
            } catch (t: Throwable) {
                Logger.error(strings[37] + (t.message ?: strings[4]))
                notifications.showErrorMessage(i18n.tr(strings[2]))
                abortMoveLocalItems(settingsManager)
                return
            }
        }
        // The root is switched only after the move succeeds, so the feed refresh reads from the
        // new location.
        applicationsDirectory = dir
        locals.updateLocalFeed()
        settingsManager.modalActionFinished()
        notifications.showInfoMessage(i18n.tr(strings[30]))
    }

    /**
     * The method tries a direct move first, and if that throws, it copies the tree and then
     * removes the original. A failed copy deletes the partial target before reporting the error,
     * while a failed delete of the old tree is only logged, which leaves the data in both places.
     */
    private fun moveLocalItems(oldAppDirectory: File, newAppDirectory: File): Boolean {
        Logger.info(strings[17] + oldAppDirectory + strings[6] + newAppDirectory)
        if (newAppDirectory.exists()) {
            Logger.error(strings[12])
            errorResult(strings[0])
        }

        try {
            oldAppDirectory.moveFile(newAppDirectory)
            Logger.info(strings[14] + newAppDirectory)
            return true
        } catch (e: Throwable) {
            Logger.error(e, strings[38] + oldAppDirectory + strings[34] + newAppDirectory)
        }

        Logger.info(strings[11])
        try {
            oldAppDirectory.copyRecursively(newAppDirectory)
        } catch (t: Throwable) {
            Logger.error(t, strings[25] + oldAppDirectory + strings[39] + newAppDirectory)

            try {
                newAppDirectory.removeDirectoryRecursive()
            } catch (t: Throwable) {
                Logger.error(t, strings[22])
            }
            errorResult(strings[13] + oldAppDirectory + strings[39] + newAppDirectory)
        }
        Logger.info(strings[26] + newAppDirectory + strings[42] + oldAppDirectory)
        try {
            oldAppDirectory.removeDirectoryRecursive()
        } catch (t: Throwable) {
            Logger.error(t, strings[3])
        }
        return true
    }

    /**
     * This writes the unchanged applicationsDirectory back into settings, so the setting matches
     * where the files actually are.
     */
    private suspend fun abortMoveLocalItems(settingsManager: SettingsManagerImpl) {
        settingsManager.settings.update {
            it.setApplicationInstallDirectory(applicationsDirectory.absolutePath)
        }
        settingsManager.modalActionFinished()
    }
}

private val strings: Array<String> = decodeStrings()

// Decodes the string table from its two encoded segments.
private fun decodeStrings(): Array<String> {
    // The array has 46 slots, one for each index used above, and each loop pass fills the next
    // slot.
    val result = arrayOfNulls<String>(46)
    var count = 0
    var data = ""
    var dataLength = "".length
    var chunkLength = '\u0017'.code
    var offset = -1
    var key = 92
    while (true) {
        offset++
        result[count++] = decodeChars(key, prepareChars(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < dataLength) {
            // Each later chunk's length is read from the character just before it, and the offset
            // increment at the top of the loop then skips past that character.
            chunkLength = data[offset].code
            continue
        }
        // When the first segment runs out, the same scan repeats once over a second segment with
        // key 18, and finishing that second segment ends the loop.
        if (key == 18) {
            break
        }
        data = ""
        dataLength = "".length
        chunkLength = '\t'.code
        offset = -1
        key = 18
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // A chunk of a single character gets an extra xor before the shared mask pass.
        chars[0] = (chars[0].code xor 0x51).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 112
            1 -> 13
            2 -> 6
            3 -> 97
            4 -> 79
            5 -> 6
            else -> 81
        }
        // Each character is xored with the key combined with a mask that repeats every seven
        // positions.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning keeps one shared instance for each distinct decoded string.
    return String(chars).intern()
}
