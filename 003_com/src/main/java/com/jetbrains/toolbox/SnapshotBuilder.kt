/*
 * Turns product infos, contacts, installations, descriptors and provider contributions into one
 * ProjectState through a fixed sequence of steps. buildSnapshot first groups installations into
 * ToolChannelState objects, then loads stored settings for each state, gathers provider values,
 * merges product infos into states or ToolboxItem entries, binds an ItemIndex, chooses target
 * installations, wraps descriptors, and finally finishes and sorts all three lists. The lock and
 * the initialized flag live on the builder instance, not on one call. As a result, the one-time
 * applyStates and consume step runs only for the first state this instance ever loads, across all
 * snapshots. Log text is taken by index from the messages table filled when the class loads.
 */
package com.jetbrains.toolbox

import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

/**
 * Assembles ProjectState instances from the current product, installation, contact and
 * descriptor inputs, including the data contributed by providers.
 */
class SnapshotBuilder(
  private val settings: SettingsStore,
  private val store: AbstractLocalStore,
  private val keyFactory: ChannelStore,
  private val transformer: SessionManager,
) {
  /**
   * Guards initialized, so two concurrent buildSnapshot calls on the same builder cannot both run
   * the first-time step.
   */
  private val lock = ReentrantLock()

  /**
   * Set after the first state is handled and never cleared, so later states and later snapshots
   * skip applyStates and consume.
   */
  private var initialized = false

  fun buildSnapshot(
    products: List<ProductInfo2>,
    contacts: List<ContactInfo>,
    installed: List<ToolInstallation>,
    pending: List<ToolInstallation>,
    extras: List<ToolInstallation>,
    descriptors: List<Descriptor>,
    providers: List<Installer3>,
  ): ProjectState {
    val tasks = ArrayList<ToolChannelState>()
    val items = ArrayList<ToolboxItem>()
    val entries = ArrayList<ProjectEntry>()

    // create channel states from both installation lists
    createTasks(installed, tasks, settings)
    // Pending installations are grouped after the installed ones, so they can join states created
    // from installed items as extra candidates.
    createTasks(pending, tasks, settings)

    // load stored settings for each state
    loadAll(tasks)

    // collect provider extras
    runProviders(providers, tasks)

    // reconcile product entries with channel states
    reconcileEntries(products, tasks, items)

    // bind the installation and contact index to each state
    bindContexts(installed, contacts, tasks, items)

    // resolve target installations for each state
    resolveTargets(extras, tasks)

    // map descriptors to wrapper entries
    wrapItems(descriptors, entries)

    // normalize and sort state list
    finishTasks(tasks)

    // normalize and sort item list
    finishItems(items)

    // normalize wrappers and ordering
    finishWrappers(entries)

    // The three lists are handed over as the mutable lists built and sorted above.
    return ProjectState(tasks, items, entries)
  }

  private fun wrapItems(descriptors: List<Descriptor>, entries: MutableList<ProjectEntry>) {

    descriptors.forEach{ descriptor ->
      entries.add(ProjectEntry(descriptor))


    }

  }

  /**
   * The pool is never empty when sorted: if findTargets returns nothing from the list, the state's
   * current installation is the only candidate.
   */
  private fun resolveTargets(list: List<ToolInstallation>, tasks: List<ToolChannelState>) {

    tasks.forEach{ state ->
      val pool = mutableListOf<ToolInstallation>()

      pool.addAll(PluginInstaller.helper.findTargets(list, state))

      if (pool.isEmpty()) {
        pool.add(state.getCurrent())
      }

      state.sortCandidates(pool)
    }
  }

  private fun bindContexts(list: List<ToolInstallation>, contacts: List<ContactInfo>, tasks: List<ToolChannelState>,
    items: List<ToolboxItem>) {

    // Each state gets its own ItemIndex, built from the same installation and contact lists.
    tasks.forEach{ state ->
      state.applyRules(ItemIndex(list, contacts))
    }


  }

  /**
   * Products are visited in comparator order. A product is dropped if its timestamp is already
   * past, or if its (name, buildNumber, installCount) triple was seen earlier. For example, a
   * second info with the same name, build and count is ignored even if its other fields differ.
   */
  private fun reconcileEntries(products: List<ProductInfo2>,
    tasks: List<ToolChannelState>, items: MutableList<ToolboxItem>) {

    val newItems = LinkedHashSet<Any>()

    val sortItems = products.sortedWith(ProductInfo2.companion.comparator())

    sortItems.forEach { info ->

      // entries whose time has already passed are skipped
      val timestamp = info.timestamp
      // A null timestamp counts as not expired, so the product is kept.
      if (timestamp != null && timestamp < Instant.now()) {
        return@forEach
      }

      val identity = info.name to (info.buildNumber to info.installCount)

      if(newItems.contains(identity)){
        return@forEach
      }

      newItems.add(identity)

      var attached = false

      // Every state and every existing item is offered the product, even after one accepts. A new
      // ToolboxItem is created only when none of them accepts it.
      tasks.forEach{ state ->
        if (state.offerCandidate(info)) {
          attached = true
        }
      }

      items.forEach{ entry ->
        if (entry.addVersion(info)) {
          attached = true
        }
      }

      if (!attached) {
        items.add(ToolboxItem(info))
      }
    }

    // The latest version is selected only after all products have been merged, so it reflects
    // every accepted version.
    items.forEach{ item ->
      item.selectLatest()
    }

    tasks.forEach{ state ->
      for (entry in items) {
        if (entry.itemId != state.identifier) {
          continue
        }

        // For a read-only state, the selection follows the item version that matches the installed
        // version. If the item has no such version, the selection stays as it was.
        if (state.isReadOnly) {
          val target = entry.findVersion(state.getCurrentInfo().version)
          if (target != null) {
            state.updateSelected(target)
          }
        }

        // Every item whose itemId equals the state identifier gets the current installation's tag.
        entry.addTag(state.getCurrent().tag)
      }
    }
  }

  private fun runProviders(providers: List<Installer3>,
    tasks: List<ToolChannelState>) {

    // Read-only states are skipped entirely, so setExtra is never called for them.
    tasks.forEach{ state ->
      if (state.isReadOnly) {
        return@forEach
      }

      val id = state.descriptor
      val extra = buildObject()

      // A provider that throws is logged and skipped, and the remaining providers still run. Null
      // results are not stored, so only non-null values end up under provider.key.
      providers.forEach{ provider ->
        val value = try {
          provider.provide(state.getCurrent())
        } catch (error: Throwable) {
          Logger.warn(messages[3] + provider.key + messages[19] + id + messages[5] + error.message)
          return@forEach
        }
        if (value != null) {
          extra.set(provider.key, value)
        }
      }

      state.setExtra(extra)
    }
  }

  /**
   * A writable state reads its stored config by descriptor. A missing entry or a failing read
   * gives a fresh object, and a failure is logged. Read-only states always start from a fresh
   * object.
   */
  private fun loadAll(tasks: MutableList<ToolChannelState>) {

    tasks.forEach{ state ->
      val id = state.descriptor
      Logger.info(messages[17] + id + messages[14] + state.candidates.size)
      val builder =
        if (!state.isReadOnly) {
          try {
            store.read(id) ?: buildObject()
          } catch (error: Throwable) {
            Logger.warn(error, messages[18] + id + messages[4] +
              error.message + messages[15])
            buildObject()
          }
        } else {
          buildObject()
        }

      val config = builder
      val profile = keyFactory.profileFor(state.descriptor)
      // done only once, for the first state handled by this builder
      lock.withLock {
        if (!initialized) {
          // Runs for the first state only, before its current installation and selection are
          // chosen.
          state.applyStates(config, profile)

          try {
            store.consume(id, CleanupIfEmptyCallback)
          } catch (error: Throwable) {
            // A failing consume is only logged. initialized is still set below, so the step is not
            // retried for later states.
            Logger.info(error, messages[9])
          }

          initialized = true
        }
      }

      // For every state, chooseCurrent, loadSettings and chooseSelection run in that order, after
      // any first-time step.
      state.chooseCurrent(profile)

      state.loadSettings(config)

      state.chooseSelection(profile)
    }
  }

  private fun finishTasks(tasks: MutableList<ToolChannelState>) {

    tasks.forEach{ state ->
      state.recordLatest()
    }

    // recordLatest runs on every state before the list is sorted.
    tasks.sortWith(ToolChannelState.COMPANION.comparator())
  }

  private fun finishItems(items: MutableList<ToolboxItem>) {

    // selectLatest runs a second time here, after targets and contexts were bound, before the
    // items are sorted.
    items.forEach{ item ->
      item.selectLatest()
    }

    items.sortWith(ToolboxItem.COMPANION.comparator())
  }

  private fun finishWrappers(entries: MutableList<ProjectEntry>) {

    entries.forEach{ entry ->
      entry.reset()
    }

    entries.sortWith(ProjectEntry.Companion.comparator())
  }

  private fun createTasks(installedItems: List<ToolInstallation>, tasks: MutableList<ToolChannelState>,
    configuration: SettingsStore) {

    // Each installation is offered to every existing state, and any acceptance means no new state
    // is made. A new state gets its priority from settings by name and channel id. It is paused
    // only if a writable state with the same identifier exists and the item is detected.
    installedItems.forEach{ item ->
      var added = false
      var paused = false

      tasks.forEach{ state ->
        if (state.addCandidate(item))
          added = true

        if (state.identifier == item.name && !state.isReadOnly) {
          paused = true
        }
      }

      if (!added) {
        val priority = configuration.getState().priorityOf(item.name, item.channelId)
        val task = ToolChannelState(item)
        task.setPriority(priority)
        task.setPaused(paused && item.isDetected())
        tasks.add(task)
      }
    }
  }

  companion object {
    private lateinit var messages: Array<String>

    // decodes the message table, stored in two parts with different keys
    init {
      run {
        val messageList = ArrayList<String?>(20)
        var rawMessage = ""
        var length = rawMessage.length
        var shiftBy = 15
        var startIndex = -1
        var codePoint = 91
        var secondPart = false
        // Each pass takes a chunk of shiftBy characters and XORs every character with codePoint
        // combined with a key that cycles every 7 positions. It then appends the result as one
        // message.
        while (true) {
          startIndex++
          val chunk = rawMessage.substring(startIndex, startIndex + shiftBy)
          val characters = chunk.toCharArray()
          if (characters.size < 2) characters[0] = (characters[0].code xor 85).toChar()
          var offset = 0
          while (true) {
            characters[offset] = (characters[offset].code xor (( codePoint xor
                    when (offset %  7) {
                      0    -> 121
                      1    -> 74
                      2    -> 44
                      3    -> 39
                      4    -> 20
                      5    -> 80
                      else -> 85
                    }
           ))).toChar()

            offset++

            if (characters.size <= offset) {
              break
            }
          }

          messageList.add(String(characters).intern())

          startIndex += shiftBy


          // The character after a chunk gives, by its code, the length of the next chunk.
          if (startIndex < length) {
            shiftBy = rawMessage[startIndex].code
            continue
          }

          // When the first part is used up, the second part is loaded with its own first length
          // and codePoint. The loop ends after the second part.
          if (secondPart) break

          rawMessage = ""

          length = rawMessage.length

          shiftBy = 27

          startIndex = -1

          codePoint = 49

          secondPart = true
        }
        messages = messageList.filterNotNull().toTypedArray()
      }
    }
  }
}
