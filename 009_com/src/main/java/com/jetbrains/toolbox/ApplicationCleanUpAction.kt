/*
 * Removes every locally installed build whose install directory is not among the latest
 * directories, handing each removal to ApplicationRemoveBuildAction with the shared progress
 * reporter and callback. A failed removal is logged and collected without stopping the loop, so
 * later builds are still tried. The failures are then reported together once every item has been
 * visited.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import java.io.File
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

/**
 * Clean up all but latest installed versions
 * @param items a list of all locally installed builds
 * @param latestDirs a list of directories containing latest installed build
 */
class ApplicationCleanUpAction(
    private val items: List<LocalFeedItem>,
    private val latestDirs: List<File>,
    private val onRemoveCallback: suspend (LocalFeedItem) -> Unit,
    private val progress: ActionProgress,
    private val i18n: I18n,
) {


    suspend fun start() {
        val errors = mutableListOf<Throwable>()
        for (toRemove in items) {
            val installDir = File(toRemove.installDir)
            // Membership relies on File equality, which compares the path as written, not the
            // resolved directory.
            if (installDir in latestDirs) {
                Logger.info("Will not remove ${toRemove.feedItem.presentableFullNameAndVersion}. It is the active build or it is stored for instant rollback.")
                continue
            }
            Logger.info("Uninstalling $toRemove")
            try {
                ApplicationRemoveBuildAction(
                    toRemove,
                    { onRemoveCallback(toRemove) },
                    progress
                ).start()
            } catch (t: Throwable) {
                Logger.warn("Unable to remove" + toRemove.installDir + t.message)
                errors += t
            }
        }
        // errorResult is reached only if at least one removal threw; with no failures start
        // returns normally.
        if (errors.isNotEmpty()) {
            errorResult(errors)
        }
    }
}
