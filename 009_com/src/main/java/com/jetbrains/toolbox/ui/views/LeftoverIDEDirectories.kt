/*
 * Shows the leftover IDE directories found by the disk-usage manager, grouped by application, and
 * lets the user delete one application's directories or all of them after a confirmation dialog.
 * On each recomposition LeftoverIDEDirectories reads the latest disk-usage value, groups the
 * entries by application, folds each group into one summary DirectoryInfo, and sorts the groups by
 * latest modification before passing them to leftoverIDEDirectoriesContent. Two remembered states
 * open the dialogs: the selected application, which is handed to the content, and a delete-all
 * flag set by the header button. Each accepted dialog logs a usage event and launches deletion on
 * the disk-usage manager's scope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.datetime.EPOCH
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalDiskUsage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.ScrollableColumn
import org.tinylog.kotlin.Logger

@Composable
fun LeftoverIDEDirectories() {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val osIntegrationManager = LocalOsIntegration.current
    val diskUsageManager = LocalDiskUsage.current
    val coroutineScope = rememberCoroutineScope()
    // collectAsState recomposes this function whenever diskUsage emits, and none of the grouping
    // below is remembered, so it is rebuilt from the newest list each time.
    val state = diskUsageManager.diskUsage.collectAsState()
    val directoriesInfo = state.value.leftoverIDEDirectoryInfo
    // toSet keeps first-seen order, so entries A1, B1, A2 give {A: [A1, A2], B: [B1]} with A
    // before B.
    val separatedDirectories = directoriesInfo.map { it.application }.toSet()
        .associateWith { application -> directoriesInfo.filter { info -> info.application == application } }

    // Entries with a null directoryInfo are skipped; sizes are summed and both dates take the
    // latest value. For example, sizes 100 and 50 with modification times t1 < t2 give size 150
    // and lastModified t2. An application whose entries all lack info keeps size 0 and EPOCH
    // dates.
    val consolidatedDirectories = separatedDirectories.mapValues { value ->
        value.value.mapNotNull { it.directoryInfo }.fold(
            DirectoryInfo(
                size = 0L,
                lastModified = Instant.EPOCH, // the lower bound is arbitrary
                lastAccessed = Instant.EPOCH  // the lower bound is arbitrary
            )) { currentTotal, directoryInfo ->
            DirectoryInfo(
                size = currentTotal.size + directoryInfo.size,
                lastModified = maxOf(currentTotal.lastModified, directoryInfo.lastModified),
                lastAccessed = maxOf(currentTotal.lastAccessed, directoryInfo.lastAccessed)
            )
        }
    }

    //sort applications in ascending order by last modification date
    val sortedEntries = consolidatedDirectories.entries.sortedBy { it.value.lastModified }
    // sortedBy is stable, so applications with equal dates keep their grouping order, and
    // applications left at EPOCH come first.
    val sortedKeys = sortedEntries.map { it.key }
    // Null means no per-application dialog is open; the value is passed to the content list, which
    // can set it.
    val applicationToDirectoriesToBeDeleted = remember { mutableStateOf<LeftoverIDEDirectoryInfo.Companion.Application?>(null) }
    val localDirectoriesToBeDeleted = remember { mutableStateOf(false) }
    // remember keeps only the first value, so later changes come from onExpandedChange, not from
    // the list.
    val expandOnEmpty = remember { mutableStateOf(directoriesInfo.isNotEmpty()) }
    // Keyed on both inputs, so the state is rebuilt whenever emptiness or expandOnEmpty changes;
    // it is true only for an empty list while expandOnEmpty is false.
    val shouldExpand = remember(directoriesInfo.isEmpty(), expandOnEmpty.value) {
        mutableStateOf(directoriesInfo.isEmpty() && !expandOnEmpty.value)
    }
    View(
        title = ViewTitle(trl("Leftover Directories")),
        expanded = !directoriesInfo.isEmpty(),
        headerActions = {
            Button(i18n.tr("Delete all directories…"), onClick = {
                localDirectoriesToBeDeleted.value = true
            }, compact = true)
        },
        onExpandedChange = { expandOnEmpty.value = it },
        contentPadding = PaddingValues(0.unit),
        indicatorVisible = false
    ) {
        if (shouldExpand.value)
            NoDirectoriesMessage()
        else {
            // The dialog appears only if the selected application still has entries in the current
            // grouping, so the lookup below finds a non-empty list; a selection whose entries
            // vanished after a refresh shows nothing but stays set.
            applicationToDirectoriesToBeDeleted.value?.takeIf { separatedDirectories[applicationToDirectoriesToBeDeleted.value]?.isNotEmpty() == true }
                ?.let { dir ->
                    val infos = separatedDirectories[dir]!!
                    // trn picks the form by count: one directory gives the first sentence, three
                    // give the second.
                    val messagePattern = i18n.trn(
                        "Are you sure you want to delete {{tool}} leftover directory?",
                        "Are you sure you want to delete {{tool}} leftover directories?",
                        infos.size.toLong()
                    )
                    Dialog(
                        message = i18n.tr(
                            messagePattern,
                            "tool" to dir.fullName
                        ),
                        acceptButtonText = i18n.tr("Delete"),
                        onAccept = {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                                this.action = FusEnums.UIAction.DELETE
                                this.generator = it.toFusUIGenerator()
                                this.tool = dir.applicationType
                                this.version = dir.version
                            }
                            Logger.info("Deleting leftover IDE directories " + infos
                                    .joinToString(", ") {
                                        it.directory.absolutePath
                                    }
                            )
                            diskUsageManager.launch {
                                // Runs on the disk-usage manager's scope rather than
                                // coroutineScope, so it does not depend on this composable staying
                                // on screen; it deletes the list captured when the dialog was
                                // built.
                                leftoverIDEDirectoriesDeletion(
                                    diskUsageManager, infos
                                )
                            }
                            applicationToDirectoriesToBeDeleted.value = null
                        },
                        title = i18n.tr("Confirm Deletion"),
                        dismissButtonText = i18n.tr("Cancel"),
                        onDismiss = {
                            Logger.debug("Canceled deletion of leftover IDE directories for ${dir.displayName}")
                            applicationToDirectoriesToBeDeleted.value = null
                        }
                    )
                }

            // Delete-all works on the ungrouped directoriesInfo, so every application's entries
            // are included, including those without directoryInfo.
            if (localDirectoriesToBeDeleted.value) {
                Dialog(
                    message = i18n.tr("Are you sure you want to delete all leftover directories?"),
                    acceptButtonText = i18n.tr("Delete"),
                    onAccept = {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
                            this.action = FusEnums.UIAction.DELETE
                            this.generator = it.toFusUIGenerator()
                            // The event sets all instead of tool and version, since no single
                            // application is involved.
                            this.all = true
                        }
                        Logger.info("Deleting leftover IDE directories " + directoriesInfo.joinToString(", ") {
                            it.directory.absolutePath
                        }
                        )
                        diskUsageManager.launch {
                            leftoverIDEDirectoriesDeletion(diskUsageManager, directoriesInfo)
                        }
                        localDirectoriesToBeDeleted.value = false
                    },
                    title = i18n.tr("Confirm Deletion"),
                    dismissButtonText = i18n.tr("Cancel"),
                    onDismiss = {
                        localDirectoriesToBeDeleted.value = false
                    }
                )
            }
            // The dialogs are emitted before the list in the same content, so the list still
            // renders while a dialog is open.
            ScrollableColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(APP_HORIZONTAL_PADDING, DEFAULT_BLINKER_SIZE)
            )
            {
                // sortedKeys gives the row order and the two maps give each row's entries and
                // totals; the shared state lets a row open the per-application dialog above.
                leftoverIDEDirectoriesContent(
                    diskUsageEntries = sortedKeys,
                    separatedDirectories = separatedDirectories,
                    consolidatedDirectories = consolidatedDirectories,
                    i18n = i18n,
                    applicationToDirectoriesToBeDeleted = applicationToDirectoriesToBeDeleted,
                    osIntegrationManager = osIntegrationManager,
                    statisticsManager = statisticsManager,
                    coroutineScope = coroutineScope,
                )

            }
        }
    }
}

/**
 * A centered placeholder that fills the space the list would use.
 */
@Composable
private fun NoDirectoriesMessage(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(i18n.tr("No directories found"), style = MaterialTheme.typography.subtitle1)
    }

}
