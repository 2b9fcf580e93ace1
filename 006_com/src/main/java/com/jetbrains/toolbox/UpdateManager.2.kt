/*
 * Opens a project with a launcher resolved from an item, and applies settings updates for
 * sub-items and tool lists. installItemByKey looks up the project and item in one catalog
 * snapshot, checks the project path on disk and decodes the item JSON. It then falls back through
 * several feed sources and hands the project path to that feed's launcher. Lookup and launch
 * failures are logged and shown through dialogService rather than thrown. The other two methods
 * run their settings update between paired calls on the shared mutex field.
 */
package com.jetbrains.toolbox

import c.a.Cl
import c.a.g.Ga
import c.b.e.JsonObject
import com.jetbrains.toolbox.model.ItemInfo
import com.jetbrains.toolbox.model.ProjectTools
import com.jetbrains.toolbox.model.Tool
import com.jetbrains.toolbox.model.ToolEntry
import java.io.File
import java.time.Instant
import java.util.Timer
import org.tinylog.kotlin.Logger

class UpdateManager : ToolboxService, Cl {

    private var failureCount: Int
    private val catalog: ProjectRegistry
    private val checkIntervalMillis: Long
    private val notifier2: ItemRepository
    private val dialogService: Notifier
    private var mutex: Ga
    private var elapsedMs: Long
    private val settings: SettingsManager
    private val actionRunner: FileSettingsStore
    private val eventFlow: EventChannel<ProgressEvent>
    private val checkRequests: EventChannel<Unit>
    private val notifier3: ProjectsManager
    private val notifier: ItemFilter
    private val installer: ToolInstaller
    private val timer: Timer
    private lateinit var lastRun: Instant
    private lateinit var lastCheck: Instant
    private val storage: AuthTokenRepository
    private val eventFlow2: EventChannel<JsonPairData>
    private val downloader: DownloadService
    suspend fun installItemByKey(key: String, item: JsonObject) {
        val strs = strings
        // A single snapshot is used for every project and item lookup below, so all of them see
        // the same registry state.
        val state: RegistrySnapshot = catalog.currentState()
        val projectInfo: ProjectTools? = state.findProject(key)
        if (projectInfo == null) {
            Logger.c(strs[10] + key + strs[44])
            dialogService.showMessage(strs[191])
            return
        }
        val projPath: String = projectInfo.project().path()
        // If the stored project path is gone, the method stops with a message and nothing is
        // launched.
        if (!File(projPath).exists()) {
            Logger.c(strs[30] + projPath)
            dialogService.showMessage(i18n.tr(strs[163], projPath))
            return
        }
        val itemData: ToolEntry =
            Serialization.json().decodeFromJsonElement<ToolEntry>(ToolEntry.serializer(), item)
        val itemInfo: ItemInfo? = state.findItem(itemData.id, itemData.channelId)
        // Feed lookup order: the item's own feed, then an installer feed with a matching id, then
        // feeds from the snapshot's items, then the first installed project tool with a known
        // item. For example, if the item has no feed and the installer has none for its id, the
        // snapshot items are searched next.
        var feed: Feed? = itemInfo?.feed()
        if (feed == null) {
            feed = FileUtils2.findFeedById(installer.availableFeeds(), itemData.id)
            if (feed == null) {
                // This settings update runs only after the first two feed lookups have missed.
                settings.update(ProjectSettingsUpdate(projPath))
                val filtered: List<Feed> = Companion.findFeeds(state.items(), itemData.id)
                if (filtered.isEmpty()) {
                    // Fall back to the first installed tool of the project that has a known item
                    val itemIt = projectInfo.tools().iterator()
                    while (itemIt.hasNext()) {
                        val itm: ToolEntry = itemIt.next()
                        // Tools that are not installed are skipped, so an uninstalled tool's feed
                        // is never picked.
                        if (!itm.isInstalled) continue
                        val i: ItemInfo? = state.findItem(itm.id, itm.channelId)
                        if (i != null) {
                            feed = i.feed()
                            break
                        }
                    }
                } else {
                    // When several feeds match the id, the first in the list returned by findFeeds
                    // is used.
                    feed = filtered[0]
                }
            }
        }
        if (feed != null) {
            Logger.info(strs[76] + projPath + " " + feed.describe())
            val tl: Launcher = installer.launcherFor(feed)
            try {
                tl.openProject(projPath)
                Logger.info(strs[141] + projPath)
            } catch (e: Throwable) {
                Logger.b(strs[156] + projPath + strs[154] + e.message)
                dialogService.showMessage(i18n.tr(strs[104], feed.product().displayName(), e.message))
            }
        } else {
            // Reached only when all four feed lookups found nothing.
            Logger.c(strs[119] + key + strs[171])
            dialogService.showMessage(i18n.tr(strs[136], projectInfo.project().name(), itemData.label))
        }
    }
    suspend fun installSubitems(applicationType: String, channelId: String, subitemsPaths: List<String>) {
        val item: ItemInfo? = catalog.currentState().findItem(applicationType, channelId)
        // An unknown application type and channel pair ends with a message, and mutex is never
        // touched.
        if (item == null) {
            dialogService.showMessage(strings[188])
            return
        }
        val lock = mutex
        lock.a(null)
        try {
            actionRunner.update(
                item.settingsFile(),
                SubitemsInstallTask(item, subitemsPaths)
            )
        } finally {
            lock.b(null)
        }
    }
    suspend fun runToolTasks(toolKeys: List<Tool>, key: String) {
        val lock = mutex
        lock.a(null)
        try {
            // The whole tool list and key go into one settings update.
            settings.update(ToolKeysSettingsUpdate(key, toolKeys))
        } finally {
            lock.b(null)
        }
    }
}
