/*
 * Merges release, artifact, channel, project and feed-source lists into one sorted ChangeEvent.
 * buildState runs a fixed pipeline over a shared task list. First it makes one AppUpdateState per
 * app that no existing task absorbs, then loads stored payloads into the tasks, fetches loader
 * metadata and matches deduplicated releases to tasks or ReleaseGroups. After that it attaches
 * resolvers and sources, and finally sorts all three result lists. The lock and initialized flag
 * live on the instance, so the one-time state write and repository apply run once across all
 * buildState calls, not once per call.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9
import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ItemMerger(
    private val policy: SettingsManager,
    private val repository: DataStore,
    private val storeFactory: InstallContext,
    private val options: TokenManager
) {
    /**
     * Guards initialized; once the flag is true it stays true, so later tasks and later buildState
     * calls skip the one-time block in applyChanges.
     */
    private val lock = ReentrantLock()
    private var initialized = false

    /**
     * Every step after createTasks iterates the same tasks list, which stays in creation order
     * until finishTasks sorts it.
     */
    fun buildState(
        sessions: List<ReleaseInfo2>,
        artifacts: List<DownloadArtifact>,
        installed: List<ChannelInfo2>,
        accounts: List<ChannelInfo2>,
        available: List<ChannelInfo2>,
        projects: List<Project>,
        loaders: List<FeedSource2>
    ): ChangeEvent {
        val tasks = mutableListOf<AppUpdateState>()
        val resolutions = mutableListOf<ReleaseGroup>()
        val entries = mutableListOf<ProjectEntry>()

        // Installed apps are offered first, so an account entry that a task built from installed
        // accepts through addApp joins that task instead of creating a second one.
        createTasks(installed, tasks, policy)
        createTasks(accounts, tasks, policy)

        applyChanges(tasks)
        runLoaders(loaders, tasks)
        resolveVersions(sessions, tasks, resolutions)
        linkDependencies(installed, artifacts, tasks, resolutions)
        assignSources(available, tasks)
        wrapEntries(projects, entries)

        finishTasks(tasks)
        finishResolutions(resolutions)
        finishEntries(entries)

        return ChangeEvent(tasks, resolutions, entries)
    }

    /**
     * One ProjectEntry per project, in input order; an empty projects list gives an empty entries
     * list.
     */
    private fun wrapEntries(projects: List<Project>, entries: MutableList<ProjectEntry>) {
        for (project in projects) {
            entries += ProjectEntry(project)
        }
    }

    /**
     * If ChannelMatcher finds no sources for a task, the task's current release is used as a
     * one-element list, so reorder never gets an empty list.
     */
    private fun assignSources(available: List<ChannelInfo2>, tasks: List<AppUpdateState>) {
        for (task in tasks) {
            val sources = mutableListOf<ReleaseInfo2>()
            sources += ChannelMatcher.findSources(available, task)
            if (sources.isEmpty()) {
                sources += task.getCurrent()
            }
            task.reorder(sources)
        }
    }

    private fun linkDependencies(
        installed: List<ChannelInfo2>,
        artifacts: List<DownloadArtifact>,
        tasks: List<AppUpdateState>,
        resolutions: List<ReleaseGroup>
    ) {
        for (task in tasks) {
            // Each task gets its own new UpdateResolver built from the same installed and
            // artifacts lists.
            task.setPatch(UpdateResolver(installed, artifacts))
        }
    }

    private fun resolveVersions(
        sessions: List<ReleaseInfo2>,
        tasks: List<AppUpdateState>,
        resolutions: MutableList<ReleaseGroup>
    ) {
        // Keys are name, statsCount and versionCount; insertion order is kept.
        val seen = LinkedHashSet<Pair<String, Pair<Int, Int>>>()
        val ordered = sessions
            .sortedWith(ReleaseInfo2.comparator)
            .filter {
                val timestamp = it.timestamp
                // A release with no timestamp is kept; one whose timestamp lies before the moment
                // of the check, for example an hour ago, is dropped.
                timestamp == null || timestamp >= Instant.now()
            }

        for (release in ordered) {
            // After sorting, the first release with a given key wins; a later one with the same
            // name, statsCount 3 and versionCount 7 as an earlier one is skipped.
            val key = release.name to (release.statsCount to release.versionCount)
            if (!seen.add(key)) {
                continue
            }

            var matched = false
            for (task in tasks) {
                // The call sits left of the OR so it runs for every task even after an earlier
                // match; one release can register with several tasks and groups.
                matched = task.registerIfMatches(release) || matched
            }
            for (resolution in resolutions) {
                matched = resolution.addRelease(release) || matched
            }

            // An unmatched release starts a new group that later releases in the loop can join
            // through addRelease.
            if (!matched) {
                resolutions += ReleaseGroup(release)
            }
        }

        // Each group picks its latest only after all releases have been added, and before tasks
        // query it with findNearest.
        for (resolution in resolutions) {
            resolution.selectLatest()
        }

        for (task in tasks) {
            for (resolution in resolutions) {
                // Only groups whose channel id equals the task's account id are touched. Only
                // enabled tasks select a nearest release, but the current app name is recorded as
                // skipped whether or not the task is enabled.
                if (resolution.getChannelId() == task.getAccountId()) {
                    if (task.isEnabled()) {
                        val nearest = resolution.findNearest(task.getCurrentRelease().getLabel())
                        if (nearest != null) {
                            task.selectIfActive(nearest)
                        }
                    }
                    resolution.addSkipped(task.getCurrent().getName())
                }
            }
        }
    }

    /**
     * Only tasks with isEnabled false get metadata. Each loader's result is stored under the
     * loader's name, and the task receives the object even when every loader failed or returned
     * null.
     */
    private fun runLoaders(loaders: List<FeedSource2>, tasks: List<AppUpdateState>) {
        for (task in tasks) {
            if (task.isEnabled()) {
                continue
            }

            val account = task.getAccount()
            val metadata = buildObject()
            for (loader in loaders) {
                val data = try {
                    loader.fetchMetadata(task.getCurrent())
                } catch (ex: Throwable) {
                    W9.i.d(strings[14] + loader.getName() + strings[17] + account + strings[6] + ex.message)
                    null
                }
                if (data != null) {
                    metadata.a(loader.getName(), data)
                }
            }
            task.setMetadata(metadata)
        }
    }

    private fun applyChanges(tasks: List<AppUpdateState>) {
        for (task in tasks) {
            val account = task.getAccount()
            W9.i.b(strings[2] + account + strings[3] + task.getApps().size)
            // Only tasks that are not enabled read the repository; a null result or any throw
            // falls back to an empty object, and enabled tasks always start from an empty object.
            val payload = if (!task.isEnabled()) {
                try {
                    repository.load(account) ?: buildObject()
                } catch (ex: Throwable) {
                    W9.i.d(ex, strings[18] + account + strings[15] + ex.message + strings[8])
                    buildObject()
                }
            } else {
                buildObject()
            }

            val store = storeFactory.create(task.getAccount())
            // Under the lock, the first task ever processed writes its payload into its store and
            // then runs loadAndApply; no other task reaches this block.
            lock.withLock {
                if (!initialized) {
                    task.writeState(payload, store)
                    try {
                        repository.loadAndApply(account, TransferCheck)
                    } catch (ex: Throwable) {
                        W9.i.b(ex, strings[19])
                    }
                    // Set even when loadAndApply threw, so a failed apply is logged once and not
                    // retried.
                    initialized = true
                }
            }

            // chooseCurrent reads the store before the payload is loaded, and chooseSelected runs
            // after it.
            task.chooseCurrent(store)
            task.load(payload)
            task.chooseSelected(store)
        }
    }

    /**
     * recordLatest runs on every task before the sort, so the returned order comes from
     * AppUpdateState.comparator, not creation order.
     */
    private fun finishTasks(tasks: MutableList<AppUpdateState>) {
        for (task in tasks) {
            task.recordLatest()
        }
        tasks.sortWith(AppUpdateState.comparator)
    }

    private fun finishResolutions(resolutions: MutableList<ReleaseGroup>) {
        for (resolution in resolutions) {
            // Runs selectLatest a second time, after resolveVersions has had tasks select and add
            // skipped names.
            resolution.selectLatest()
        }
        resolutions.sortWith(ReleaseGroup.comparator)
    }

    private fun finishEntries(entries: MutableList<ProjectEntry>) {
        for (entry in entries) {
            entry.noop()
        }
        entries.sortWith(ProjectEntry.comparator)
    }

    /**
     * Each app is offered to every existing task, and a new task is added to the list at once, so
     * later apps in the same list can merge into it.
     */
    private fun createTasks(
        installed: List<ChannelInfo2>,
        tasks: MutableList<AppUpdateState>,
        policy: SettingsManager
    ) {
        for (app in installed) {
            var stored = false
            var disabled = false

            for (task in tasks) {
                stored = task.addApp(app) || stored
                // Marks the app disabled if any task whose account id equals the app's name is not
                // enabled.
                disabled = (task.getAccountId() == app.getName() && !task.isEnabled()) || disabled
            }

            if (!stored) {
                // The position comes from the policy state, looked up by app name and channel id.
                val position = policy.getState().findIndex(app.getName(), app.getChannelId())
                val task = AppUpdateState(app)
                task.setPosition(position)
                // Suppressed only when such a disabled task exists and the app itself is
                // installed.
                task.setSuppressed(disabled && app.isInstalled())
                tasks += task
            }
        }
    }
    companion object {
        // Message table, stored encoded and decoded once when the class loads.
        private val strings: Array<String?> = arrayOfNulls<String>(20).also { table ->
            var index = 0
            // Each data string is cut into chunks. The first chunk's length comes from the triple,
            // and the character after each chunk gives the next chunk's length. Each chunk is
            // decoded with its triple's key into the next table slot.
            for ((data, firstLength, key) in listOf(Triple("", 15, 90), Triple("", 27, 54))) {
                var offset = 0
                var length = firstLength
                while (true) {
                    table[index++] = decode(key, mask(data.substring(offset, offset + length)))
                    offset += length
                    if (offset >= data.length) {
                        break
                    }
                    length = data[offset].code
                    offset++
                }
            }
        }

        /**
         * Only one-character chunks get this extra XOR before decode; longer chunks pass through
         * unchanged.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7d).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key XOR a salt chosen by its position modulo 7, so the
         * salt pattern repeats every seven characters.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 124
                    1 -> 97
                    2 -> 120
                    3 -> 110
                    4 -> 55
                    5 -> 54
                    else -> 125
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
