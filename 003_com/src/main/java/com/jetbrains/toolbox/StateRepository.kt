/*
 * Rebuilds the project snapshot on request and publishes it. refresh reads products and contacts
 * from Config and installed and pending items from the install manager. It passes them through
 * EntryFilter, builds the snapshot with SnapshotBuilder, stores it in StateHolder and then
 * notifies listeners with the reason. Readers use currentSnapshot for the stored state, or
 * stateFlow to follow change notifications.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class StateRepository(
  private val state: StateHolder,
  private val source: ToolboxInstallManager,
  private val config: Config,
  private val builder: SnapshotBuilder,
  private val mapper: EntryFilter,
  private val filters: ItemsManager,
  private val providers: List<Installer3>
): StateProvider {
  /**
   * Carries only the UpdateReason of each refresh. Listeners read the snapshot itself from the
   * holder.
   */
  private val subject = ChangeNotifier<UpdateReason>()

  // rebuild snapshot and notify listeners

  override fun refresh(reason: UpdateReason): ProjectState {
    Logger.info(messages[0] + reason)
    // Pending items are fetched once and used twice: filtered as the pending list, and unfiltered
    // as the extras used for target resolution.
    val ctx = source.getPendingItems()
    val snapshot = builder.buildSnapshot(mapper.filterEntries(config.getProducts()), mapper.filterRules(config.getContacts()),
      mapper.filterApps(source.getInstalledItems()), mapper.filterApps(ctx), ctx, filters.getItems(),
      providers)
    // The snapshot is stored before listeners are notified, so the holder already has the new
    // state when notification starts.
    state.setCurrent(snapshot)
    subject.notifyListeners(reason)
    return snapshot
  }

  /**
   * Returns the last stored snapshot without rebuilding it.
   */
  override fun currentSnapshot() = state.getCurrent()

  fun stateFlow() = subject.getView()

  companion object {
    private lateinit var messages: Array<String>

    // decodes the message table, stored in two parts with different keys
    init {
      run {
        val messageList = ArrayList<String?>(9)
        var rawMessage = ""
        var length = rawMessage.length
        var shiftBy = 15
        var startIndex = -1
        var codePoint = 119
        var secondPart = false
        while (true) {
          startIndex++
          val chunk = rawMessage.substring(startIndex, startIndex + shiftBy)
          val characters = chunk.toCharArray()
          // A one-character chunk is XORed once more with a fixed value before the per-position
          // key is applied.
          if (characters.size < 2) characters[0] = (characters[0].code xor 57).toChar()
          var offset = 0
          while (true) {
            characters[offset] = (characters[offset].code xor (( codePoint xor
                    when (offset %  7) {
                      0    -> 23
                      1    -> 26
                      2    -> 34
                      3    -> 62
                      4    -> 120
                      5    -> 15
                      else -> 57
                    }
           ))).toChar()

            offset++

            if (characters.size <= offset) {
              break
            }
          }

          messageList.add(String(characters).intern())

          startIndex += shiftBy


          // The next chunk length comes from the character at the new start index. When that part
          // is used up, the second part is loaded with its own length and codePoint.
          if (startIndex < length) {
            shiftBy = rawMessage[startIndex].code
            continue
          }

          if (secondPart) break

          rawMessage = ""

          length = rawMessage.length

          shiftBy = 11

          startIndex = -1

          codePoint = 76

          secondPart = true
        }
        messages = messageList.filterNotNull().toTypedArray()
      }
    }
  }
}
