/*
 * Uninstalls a local feed item by first checking through checkRunningApplications that no process
 * is using its channel directory, then removing files. On Windows that check may rename the
 * directory and return the new path, so deletion targets whatever path it returns. Items with
 * isDetected set skip the rename and are removed per OS (uninstaller, rm -rf or recursive delete),
 * then return early. Other items have the returned directory deleted, followed by its parent if
 * that is left empty.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.moveFile
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.Win32Integration
import java.io.File
import kotlin.io.deleteRecursively
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

class ApplicationUninstallAction(private val item: LocalFeedItem, private val progress: ActionProgress) {
    companion object {
        /**
         * Drops blank entries so the scanners never get an empty path, e.g. ("a", "", "b") becomes
         * ("a", "b").
         */
        private fun listOfNonEmpty(vararg path: String): List<String> = path.filter { it.isNotEmpty() }
        //Fails if a process runs from the directory; on Windows the directory is also moved to a temporary one unless skipMoving is set
        suspend fun checkRunningApplications(dir: File, skipMoving: Boolean): File {
            when (OS.type) {
                OS.Type.Mac -> {
                    // Several forms of the same path are checked because a process may report any
                    // of them; duplicates are not removed.
                    val pathsToTest = listOf(dir.absolutePath, dir.canonicalPath, dir.path)
                    // errorResult is reached only when the scan returns true, because &&
                    // short-circuits.
                    Processes.scanForProcessesFromPath(listOfNonEmpty(*pathsToTest.toTypedArray())) &&
                            errorResult(" is still running. Will not remove it.")
                }

                OS.Type.Linux -> {
                    val pathsToTest = listOf(dir.path, dir.canonicalPath, dir.absolutePath)
                    Processes.scanProcPidCwd(listOfNonEmpty(*pathsToTest.toTypedArray())) &&
                            errorResult(" is still running. Will not remove it.")
                }

                OS.Type.Windows -> {
                    // Each listed pair holds a process identifier (first) and its path (second); a
                    // match means that path lies under the canonical directory.
                    val processByPath =  Win32Integration.listProcesses().firstOrNull { contains(dir.canonicalFile.toOkioPath(), it.second) }
                    if (processByPath != null) {
                        Logger.info("Detected running process ${processByPath.first} with directory '${processByPath.second}'")
                        errorResult(" is still running. Will not remove it.")
                    } else if (!skipMoving) {
                        val now = Clock.System.now()
                        // A directory dir with a timestamp of 1234 ms becomes "dir.remove-1234",
                        // so later deletion works on a path no new process can start from.
                        val dirToBeDeleted = File(dir.canonicalPath+".remove-"+now.toEpochMilliseconds())
                        var moved = false
                        val maxRetries = 3
                        // At most three attempts, with a 1 s pause before the second and third, so
                        // up to 2 s of waiting in total.
                        for (index in 1 .. maxRetries) {
                            if (index != 1) delay(1.seconds) //only if this is not the first attempt, we wait before the next attempt
                            try {
                                moveFile(dir, dirToBeDeleted, false)
                                moved = true
                                Logger.info("Succeeded to move $dir to $dirToBeDeleted")
                                break
                            } catch (t: Throwable) {
                                // Any failed move is treated as if a process still locks the
                                // directory.
                                Logger.info("Detected running process (unknown) blocking directory '$dir', attempt $index")
                            }
                        }
                        if (!moved) errorResult(" is still running. Will not remove it.")
                        // The renamed path is returned so the caller deletes it instead of the
                        // original.
                        return dirToBeDeleted
                    }
                }

                else -> {
                    //We don't check it on other platforms
                }
            }
            // Reached when nothing is running and no rename happened, so the original directory is
            // the one to delete.
            return dir
        }
    }

    suspend fun start() {
        progress.update(trl("Uninstalling…"))
        val channelDir = item.channel.channelDirectory
        if (!channelDir.exists()) {
            errorResult("No versions of application type ${item.feedItem.applicationType} were installed")
        }

        // skipMoving follows isDetected, so detected items are never renamed on Windows.
        val dirToBeDeleted = try {
            checkRunningApplications(channelDir, item.isDetected)
        } catch (t: Throwable) {
            // The check's messages start with a space, so this reads "<name and version> is still
            // running. Will not remove it."
            errorResult(item.feedItem.presentableFullNameAndVersion + t.message)
        }

        if (item.isDetected) {
            if (OS.isWindows() && item.uninstaller == null) {
                Logger.error("Detected application without uninstaller${item.applicationDir}")
            }
            val uninstaller = item.uninstaller
            val installDirectory = item.installDir
            if (OS.isWindows() && uninstaller != null) {
                try {
                    Processes.executeProcessAndWait(File(uninstaller), listOf())
                } catch (e: Exception) {
                    Logger.error(e, "Running uninstaller ($uninstaller) failed, skipping uninstall")
                }
            } else if (OS.isMac()) {
                try {
                    Processes.executeProcessAndWait(File("/bin/rm"), listOf("-rf", installDirectory))
                } catch (t: Throwable) {
                    Logger.warn(t, "Failed to remove${installDirectory} by rm -rf :${t.message}")
                }
            } else if (OS.isLinux()) {
                // The Boolean result of deleteRecursively is ignored, so a partial failure goes
                // unreported.
                File(installDirectory).deleteRecursively()
            } else {
                errorResult(item.feedItem.presentableFullNameAndVersion + ": manually installed application could not be removed from Toolbox")
            }
            return
        }

        //remove directory, empty remaining ancestors
        Logger.info("Removing directory $dirToBeDeleted")

        try {
            // A partly failed delete returns false rather than throwing; either way the finally
            // block still runs.
            dirToBeDeleted.deleteRecursively()
        } catch (e: Throwable) {
            //Failing to delete the directory is tolerated
        } finally {
            //If possible, remove empty parents
            val appTypeDir = dirToBeDeleted.parentFile!!
            // list() returns null when the path is not a readable directory; that case is handled
            // the same as an empty one.
            val children = appTypeDir.list()
            if (children == null || children.isEmpty()) {
                appTypeDir.deleteRecursively()
            }
        }
    }
}
