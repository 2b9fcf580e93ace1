/*
 * Builds an EntryCollection from installed apps, available product descriptors, extensions and
 * projects. build runs a fixed pipeline over shared lists. createTasks groups apps into
 * ToolboxItemState objects. loadAll restores saved state per owner, and runProviders gathers
 * extension data. collectLatest matches descriptors to states or to ChannelVersions groups, and
 * attachContexts and resolveMatches add update and instance data. Each list is finalized and
 * sorted last. A lock-guarded flag makes the one-time store preparation in loadAll run at most
 * once per builder instance.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W8
import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SnapshotBuilder(
  private val settings: SettingsManager,
  private val resultStore: Storage,
  private val keyProvider: AppPaths,
  private val options: ToolboxSession
) {
  /**
   * Set to true after the first state passes through loadAll and never reset. The timestamp update
   * and loadInto therefore run at most once for this builder, even across several build calls.
   */
  private var storePrepared = false
  private val lock = ReentrantLock()

  private fun loadAll(states: List<ToolboxItemState>) {
    for (toolboxItemsState in states) {

      val fileName = toolboxItemsState.getOwner()
      W8.i.b(
        StringBuilder().append(messages[10]).append(fileName).append(messages[11]).append(toolboxItemsState.getInstances().size).toString()
      )
      // Ready states always start from a fresh object. Other states load by owner name, and a null
      // result or any Throwable falls back to a fresh object, with the failure logged.
      val json = if (!toolboxItemsState.isReady())
        try {
          resultStore.load(fileName) ?: buildObject()
        } catch (throwable: Throwable) {
          W8.i.d(throwable, StringBuilder().append(messages[15]).append(fileName).append(messages[6]).append(throwable.message).append(messages[8]).toString())
          buildObject()
        }
      else
        buildObject()
      val names = keyProvider.resolveStore(toolboxItemsState.getOwner())
      // The check and the set happen under the same lock, so two concurrent callers cannot both
      // run the one-time preparation. A failing loadInto is logged but still marks the store as
      // prepared.
      lock.withLock {
        if (!storePrepared) {
          toolboxItemsState.updateTimestamps(json, names)
          try {
            resultStore.loadInto(fileName, ConnectionCloser)
          } catch (throwable: Throwable) {
            W8.i.b(throwable, messages[13])
          }
          storePrepared = true
        }
      }
      // The saved JSON is applied between the primary and secondary selection, and both selections
      // use the same store names resolved above.
      toolboxItemsState.selectPrimary(names)
      toolboxItemsState.loadState(json)
      toolboxItemsState.selectSecondary(names)
    }
  }

  /**
   * The steps run in order because each one reads what earlier steps filled in. States must exist
   * before loading and providers, and the channel list is filled by collectLatest before it is
   * finalized. tasks and uniqTasks are built in place and then returned inside the collection.
   */
  fun build(
    latestApps: List<ProductDescriptor>,
    platforms: List<AppSettingsKeys>,
    buildResult: List<InstalledApp>,
    buildApps: List<InstalledApp>,
    installedApps: List<InstalledApp>,
    projectsFirst: List<ToolItem>,
    enhancements: List<Extension>
  ): EntryCollection {
    val tasks = mutableListOf<ToolboxItemState>()
    val uniqTasks = mutableListOf<ChannelVersions>()
    val entryGroups = mutableListOf<ProjectEntry>()
    // buildResult is processed first. An app in buildApps that an existing state accepts through
    // trackInstance joins that state instead of creating a new one.
    this.createTasks(buildResult, tasks, this.settings)
    this.createTasks(buildApps, tasks, this.settings)
    this.loadAll(tasks)
    this.runProviders(enhancements, tasks)
    this.collectLatest(latestApps, tasks, uniqTasks)
    this.attachContexts(buildResult, platforms, tasks, uniqTasks)
    this.resolveMatches(installedApps, tasks)
    this.wrapAll(projectsFirst, entryGroups)
    this.sortAndFinish(tasks)
    this.finalizeEntries(uniqTasks)
    this.finalizeWrappers(entryGroups)
    return EntryCollection(tasks, uniqTasks, entryGroups)
  }

  /**
   * Only non-ready states are enriched. Each extension is asked about the state's current app. If
   * one throws, it is logged and the loop moves on to the next extension; a null result is
   * omitted. The collected object, possibly empty, becomes the previous state.
   */
  private fun runProviders(enhancements: List<Extension>, tasks: List<ToolboxItemState>) {
    val taskIterator = tasks.iterator()
    if (taskIterator.hasNext()) {
      do {
        val task = taskIterator.next()
        if (!task.isReady()) {
          val plugin = task.getOwner()
          val json = buildObject()

          for (ext in enhancements) {
            val instance: fR? = try {
              ext.provide(task.getCurrent())
            } catch (ex: Throwable) {
              W8.i.d(StringBuilder().append(messages[12]).append(ext.name()).append(messages[14]).append(plugin).append(messages[3]).append(ex.message).toString())
              continue
            }
            if (instance != null) {
              json.a(ext.name(), instance)
            }
          }
          task.setPreviousState(json)
        }
      } while (taskIterator.hasNext())
    }
  }

  /**
   * Descriptors are visited in comparator order. Only those with no release time, or with a
   * release time at or after now, are used. Duplicates by (id, versionCode, buildCode) are
   * skipped, so a second descriptor with the same id, version and build is ignored even if other
   * fields differ.
   */
  private fun collectLatest(latestApps: List<ProductDescriptor>, tasks: List<ToolboxItemState>, channels: MutableList<ChannelVersions>) {
    val sortedBuilds = latestApps.sortedWith(ProductDescriptor.comparator())
    val uniqBuilds: MutableSet<Any?> = linkedSetOf()
    val buildIterator = sortedBuilds.iterator()
    if (buildIterator.hasNext()) {
      do {
        val b = buildIterator.next()
        val rel = b.getReleaseTime()
        val current = rel == null || rel.compareTo(Instant.now()) >= 0
        if (current) {
          val key = b.id to (b.versionCode to b.buildCode)
          if (!uniqBuilds.contains(key)) {
            uniqBuilds.add(key)
            var hit = false

            // Every state and every channel is offered the descriptor; the offers do not stop at
            // the first taker. A channel created for an earlier descriptor is also offered the
            // later ones.
            for (s in tasks) {
              val considered = s.considerEntry(b)
              hit = hit or considered
            }

            for (channel in channels) {
              val added = channel.addVersion(b)
              hit = hit or added
            }

            // A new channel is made only when no state and no channel accepted the descriptor.
            if (!hit) {
              channels.add(ChannelVersions(b))
            }
          }
        }
      } while (buildIterator.hasNext())
    }

    // Each channel picks its latest version before the per-state lookups below use it.
    for (channel in channels) {
      channel.selectLatest()
    }

    // A channel is paired with a state when its channel equals the state's owner id. Ready states
    // are offered the version that follows their previous id. Every paired state's current version
    // is recorded as skipped in the channel, ready or not.
    for (st in tasks) {
      for (entry in channels) {
        if (entry.getChannel() == st.getOwnerId()) {
          if (st.isReady()) {
            val next = entry.findVersionAfter(st.getPrev().id)
            if (next != null) {
              st.acceptIfMatching(next)
            }
          }

          entry.addSkippedVersion(st.getCurrent().getVersion())
        }
      }
    }
  }

  private fun attachContexts(
    buildResult: List<InstalledApp>,
    platforms: List<AppSettingsKeys>,
    tasks: List<ToolboxItemState>,
    channels: MutableList<ChannelVersions>
  ) {
    val taskIterator = tasks.iterator()
    if (taskIterator.hasNext()) {
      do {
        val state = taskIterator.next()
        // A new PatchIndex is built for each state from the same two input lists.
        val patchIndex = PatchIndex(buildResult, platforms)
        state.attachUpdate(patchIndex)
      } while (taskIterator.hasNext())
    }
  }

  /**
   * Each state gets the installed apps that PathUtils matches to it. If there are none, the list
   * holds the state's current app, so no state is left with an empty instance list.
   */
  private fun resolveMatches(installedApps: List<InstalledApp>, tasks: List<ToolboxItemState>) {
    val taskIterator = tasks.iterator()
    if (taskIterator.hasNext()) {
      do {
        val state: ToolboxItemState = taskIterator.next()
        val instances: MutableList<InstalledApp> = mutableListOf()
        val matches = PathUtils.matchFor(installedApps, state)
        instances.addAll(matches)
        if (instances.isEmpty()) {
          instances.add(state.getCurrent())
        }
        state.setInstances(instances)
      } while (taskIterator.hasNext())
    }
  }

  private fun wrapAll(projectsFirst: List<ToolItem>, entries: MutableList<ProjectEntry>) {
    val itemIterator = projectsFirst.iterator()
    if (itemIterator.hasNext()) {
      do {
        val item = itemIterator.next()
        entries.add(ProjectEntry((item)))
      } while (itemIterator.hasNext())
    }
  }

  /**
   * Each state records its latest before the list is sorted in place.
   */
  private fun sortAndFinish(tasks: MutableList<ToolboxItemState>) {
    for (st in tasks) {
      st.recordLatest()
    }
    tasks.sortWith(ToolboxItemState.helper.comparator())
  }

  /**
   * Channels select their latest again at this final stage and are then sorted by version.
   */
  private fun finalizeEntries(channels: MutableList<ChannelVersions>) {
    val channelIterator = channels.iterator()
    if (channelIterator.hasNext()) {
      do {
        val channel: ChannelVersions = channelIterator.next()
        channel.selectLatest()
      } while (channelIterator.hasNext())
    }
    channels.sortWith(ChannelVersions.VERSION_COMPARATOR)
  }

  private fun finalizeWrappers(entries: MutableList<ProjectEntry>) {
    for (wrapper in entries) {
      wrapper.noOp()
    }
    entries.sortWith(ProjectEntry.Companion.comparator())
  }

  /**
   * Each app is offered to every existing state. awaitingReset becomes true if any non-ready state
   * has an owner id equal to the app's name. For example, a portable app named X with an unready
   * state owned by X that does not track it gets a new state with pinned true. A non-portable app
   * in the same case gets pinned false.
   */
  private fun createTasks(maps: List<InstalledApp>, tasks: MutableList<ToolboxItemState>, settings: SettingsManager) {
    for (app in maps) {
      var hit = false
      var awaitingReset = false

      for (st in tasks) {
        val recorded = st.trackInstance(app)
        hit = hit or recorded
        val pending = st.getOwnerId() == app.name && !st.isReady()
        awaitingReset = awaitingReset or pending
      }

      if (!hit) {
        // The count comes from the current settings, looked up by app name and product name.
        val count = settings.getCurrentState().resolveIndex(app.name, app.productName)
        val state = ToolboxItemState(app)
        state.setCount(count)
        state.setPinned(awaitingReset && app.portable)
        tasks.add(state)
      }
    }
  }


  companion object {
    /**
     * Twenty slots, filled once by the companion init below from two packed segments.
     */
    private val messages: Array<String?>

    /**
     * Only a one-character chunk gets an extra xor on its single character; longer input is
     * unchanged.
     */
    private fun String.toCharsForDecode(): CharArray {
      val chars = toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x21).toChar()
      }
      return chars
    }

    // Reverses the per-position xor applied to the packed message table.
    private fun decodeChars(key: Int, chars: CharArray): String {
      var index = 0
      while (chars.size > index) {
        val code = chars[index].code
        val mask = when (index % 7) {
          0 -> 91
          1 -> 67
          2 -> 114
          3 -> 82
          4 -> 8
          5 -> 32
          else -> 33
        }
        chars[index] = (code xor (key xor mask)).toChar()
        index++
      }
      return String(chars).intern()
    }

    /**
     * The first segment is decoded with one key and starting chunk length. When it runs out, the
     * second segment and key are loaded and decoding continues into the next slots. lastPart stops
     * the loop after the second segment.
     */
    init {
      val strings = arrayOfNulls<String>(20)
      var index = 0
      var data = ""
      var length = "".length
      var chunk = '\u001d'.code
      var pos = -1
      var key = 44
      var lastPart = false

      // Two packed tables, each decoded with its own key.
      while (true) {
        pos++
        strings[index++] = decodeChars(key, data.substring(pos, pos + chunk).toCharsForDecode())
        pos += chunk
        if (pos < length) {
          chunk = data[pos].code
          continue
        }
        if (lastPart) {
          break
        }
        data = ""
        length = "".length
        chunk = '\u0015'.code
        pos = -1
        key = 107
        lastPart = true
      }
      messages = strings
    }
  }
}
