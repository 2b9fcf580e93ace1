/*
 * Keeps the root directory where applications are installed, creates its storage subdirectory at
 * startup, and resolves directories and item files under it by application type and channel.
 * Listing and installing are handed to an InstallScanner built on the current root. relocate moves
 * the storage subdirectory to the location now in settings, first checking free space, and tries a
 * rename before copy-then-delete; on failure it alerts the user and writes the old root back into
 * settings. appDirectory is the shared state and changes only after a move succeeds. Log and
 * message text comes from the companion's strings table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * Responsible for persisting and managing the content in the Applications' location
 */
class AppDirs(settingsManager: SettingsManager, private val notifier: Notifier) {
    /**
     * Read once from settings; mkdirs also creates a missing root, but the root itself is kept
     * exactly as configured.
     */
    private var appDirectory = run {
        val appDirectory = File(settingsManager.settings.location)
        Logger.info(strings[0] + appDirectory + strings[3])
        val baseDirectory = File(appDirectory, strings[31])
        if (!baseDirectory.exists()) {
            baseDirectory.mkdirs()
        }
        appDirectory
    }

    /*
     * Resolves appDirectory / strings[26] / applicationType / channelId
     */
    fun resolveAppDirectory(applicationType: String, channelId: String) =
        FileCopier.resolveChild(
            appDirectory
                .let { File(it, strings[26]) }
                .let { FileCopier.resolveChild(it, applicationType) },
            channelId)

    /**
     * The check compares normalized path components, so with a channel directory of /a/t/c a
     * fileName of "../../x" normalizes to /a/x and fails require with IllegalArgumentException.
     */
    fun resolveItemFile(channelId: String, item: FeedItem) =
	   	resolveAppDirectory(item.applicationType, channelId).let { directory ->
			File(directory, item.fileName).also {
				// The item's file must lie below its channel's directory.
				require(it.normalize().startsWith(directory.normalize())) { "Item file '$it' is not inside '$directory'" }
			}
		}

	/**
	 * A new scanner per call means listings always follow appDirectory after a relocate.
	 */
	fun listInstalls(locals: ToolboxItemManager) =
		InstallScanner(appDirectory).listInstalls(locals)

	/**
	 * A removed channel is refused before scanning, and the !! turns a null scan result into a
	 * NullPointerException.
	 */
	fun install(channel: Channel, installDir: File, item: FeedItem): AppItem {
		if (channel.isRemoved()) {
			ErrorReporter.throwWrapped(strings[43])
		}
		return InstallScanner(appDirectory)
			.loadInstallFromItem(channel, installDir.canonicalPath, item)!!
	}

    suspend fun relocate(settingsManager: SettingsManager, locals: ToolboxItemManager) {
		val newAppDirectory = File(settingsManager.settings.location)
		// File equality compares paths, so an unchanged location returns without any dispatch or
		// alert.
		if (appDirectory == newAppDirectory) {
			return
		}
		settingsManager.licenseKeys.dispatch(i18n.tr(strings[4], newAppDirectory))
		val oldStorageDirectory = getStorageDirectory()
		val newStorageDirectory = FileCopier.resolveChild(newAppDirectory, strings[31])
		// A zero usableSpace falls back to freeSpace; if both are zero the space check is skipped.
		// Example: usable 0, free 5 GB, used 7 GB gives an alert and the old location restored.
		val usableSpace = newStorageDirectory.usableSpace.let { if (it > 0L) it else newStorageDirectory.freeSpace }
		val usedSpace = if (usableSpace > 0L) FileCopier.directorySize(oldStorageDirectory) else 0L
		if (usableSpace > 0L && usedSpace > usableSpace) {
			Logger.c(strings[16] + FileCopier.formatSize(usedSpace) + strings[44] + FileCopier.formatSize(usableSpace))
			notifier.showAlert(
				i18n.tr(
					strings[1],
					FileCopier.formatSize(usedSpace),
					FileCopier.formatSize(usableSpace),
				),
			)
			ensureLocation(settingsManager)
			return
		}
		// With no old storage there is nothing to move, so only the new directory is created.
		if (!oldStorageDirectory.exists()) {
			Logger.info(strings[32])
			newStorageDirectory.mkdirs()
		} else {
		   	try {
				moveAppDirectory(oldStorageDirectory, newStorageDirectory)
			} catch (ex: Throwable) {
				Logger.c(strings[19] + (ex.message ?: strings[22]))
				notifier.showAlert(i18n.tr(strings[14]))
				ensureLocation(settingsManager)
				return
			}
		}
		// Assigned only after a successful move, so every failure path keeps the old root, which
		// ensureLocation writes back.
		appDirectory = newAppDirectory
		locals.refreshItems()
		dispatchUnit(settingsManager.refreshEvents)
		notifier.showMessage(i18n.tr(strings[39]))
   	}

   	private fun getStorageDirectory() =
   		File(appDirectory, strings[31])

    /**
     * @return true once the whole structure was moved; failures throw
     */
    private fun moveAppDirectory(oldAppDirectory: File, newAppDirectory: File): Boolean {
        Logger.info(strings[38] + oldAppDirectory + strings[21] + newAppDirectory)
        if (newAppDirectory.exists()) {
            Logger.c(strings[30])
			ErrorReporter.throwWrapped(strings[40])
        }
        try {
            // Attempt a rename
            FileCopier.moveFile(oldAppDirectory, newAppDirectory)
            Logger.info(strings[37] + newAppDirectory)
            return true
        } catch (moveExc: Throwable) {
            Logger.error(moveExc, strings[5] + oldAppDirectory + strings[6] + newAppDirectory)
        }

        // copy over and then kill
        Logger.info(strings[27])
        try {
            FileCopier.copyRecursively(oldAppDirectory, newAppDirectory)
        } catch (copyExc: Throwable) {
            Logger.error(copyExc, strings[7] + oldAppDirectory + strings[10] + newAppDirectory)
            try {
                FileCopier.deleteRecursively(newAppDirectory)
            } catch (cleanupExc: Throwable) {
                Logger.error(cleanupExc, strings[11])
            }
            ErrorReporter.throwWrapped(strings[42] + oldAppDirectory + strings[10] + newAppDirectory)
        }
        Logger.info(strings[34] + newAppDirectory + strings[12] + oldAppDirectory)

        try {
            FileCopier.deleteRecursively(oldAppDirectory)
        } catch (cleanupExc: Throwable) {
            Logger.error(cleanupExc, strings[45])
        }

        return true
    }

    // Restores the configured location to the directory currently in use
    private suspend fun ensureLocation(settingsManager: SettingsManager) {
        // Puts the path actually in use back into settings after a refused or failed relocation.
        settingsManager.updateSettings { settings ->
            settings.location = appDirectory.path
            settings
        }
        dispatchUnit(settingsManager.refreshEvents)
    }

    companion object {
		private val strings = decodeStrings()

		private fun decodeStrings(): Array<String> {
			// Each chunk's length is given by the character right after the previous chunk, and
			// the first chunk has a fixed length: 6 with seed 27 in the first block, 12 with seed
			// 97 in the second.
			val decoded = arrayOfNulls<String>(46)
			var count = 0
			var data = ""
			var length = data.length
			var chunkLength = 6
			var offset = -1
			var seed = 27
			var secondBlock = false
			while (true) {
				offset++
				decoded[count++] = xorChars(seed, toChars(data.substring(offset, offset + chunkLength)))
				offset += chunkLength
				if (offset < length) {
					chunkLength = data[offset].code
					continue
				}
				if (secondBlock) break
				// switch to the second encoded block
				secondBlock = true
				data = ""
				length = data.length
				chunkLength = 12
				offset = -1
				seed = 97
			}
			@Suppress("UNCHECKED_CAST")
			return decoded as Array<String>
		}

		private fun toChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				// A one-character chunk gets an extra xor with 0x55 before the common xor.
				chars[0] = (chars[0].code xor 0x55).toChar()
			}
			return chars
		}

		private fun xorChars(seed: Int, chars: CharArray): String {
			for (i in chars.indices) {
				// The mask repeats every seven positions, so index 7 uses the same mask as index
				// 0, and each character is xored with seed xor mask.
				val mask = when (i % 7) {
					0 -> 47
					1 -> 121
					2 -> 64
					3 -> 7
					4 -> 39
					5 -> 103
					else -> 85
				}
				chars[i] = (chars[i].code xor (seed xor mask)).toChar()
			}
			return String(chars).intern()
		}
    }
}
