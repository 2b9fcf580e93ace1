/*
 * Installs or updates one item on request. It finds the remote state for the source node in the
 * bundle, resolves the latest release from the item store, and picks the entry matching the target
 * node. A flagged channel whose hash is unknown to the settings is emitted on the list subject
 * instead of being installed. Otherwise it tracks a start, installs the package, applies version
 * info read from the source node and tracks success. Failures are tracked and logged, and shown to
 * the user unless the task is busy.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

internal class ProjectItemTask(
  private val manager: UpdateManager,
  private val sourceNode: fR,
  private val targetNode: fR
) : (EntryBundle, DownloadTask) -> Unit {
  fun execute(
    bundle: EntryBundle,
    task: DownloadTask
  ) {
    val state = bundle.findRemote(sourceNode)
    // A missing remote state ends the call after a message, without tracking, store release or
    // task stop.
    if (state == null) {
      manager.notifier.showMessage(strings[2])
      return
    }

    val latest: ReleaseNode?
    try {
      latest = manager.itemStore.findEntry(state.latestItem)
    } catch (throwable: Throwable) {
      manager.notifier.showMessage(throwable.message ?: strings[4])
      return
    }

    val found = state.findEntry(latest, targetNode)
    if (found == null) {
      manager.notifier.showMessage(strings[15])
    } else {
      val match = found.channel.asObject()
      // The flag falls back to false. Installation is skipped only when the flag is true and the
      // settings do not contain the channel's hash; the source node is then emitted paired with an
      // empty JSON object.
      if (JsonUtils.asBoolean(match.a(strings[12]), false) &&
        !manager.settingsProvider.settings.containsHash(JsonUtils.asString(match.a(strings[8])))) {
        manager.listSubject.emit(context = ValuePair(sourceNode, JsonUtils.objectOf()))
      } else {
        manager.tracker.reportTaggedAction(
          strings[1], task.digits,
          found.channel.applicationType, found.channel.version
        )

        try {
          val node = manager.installPackage(found, task)
          // The version info is taken three objects deep inside the source node, each level chosen
          // by a key from the string table.
          val info = VersionInfo(
            JsonUtils.toObject(JsonUtils.toObject(
              JsonUtils.toObject(sourceNode.a(strings[7]))
                .a(strings[9])).a(strings[16]))
          )
          manager.applyVersion(node, info, manager.settingsProvider.settings.isBetaEnabled)
          manager.tracker.reportTaggedAction(
            strings[0], task.digits,
            found.channel.applicationType, found.channel.version, strings[3]
          )
        } catch (throwable: Throwable) {
          val msg = throwable.message ?: strings[11]
          W7.i.d(throwable, msg)

          // When the task is busy, the failure is only tracked, with a different tag, and no
          // message is shown.
          if (!task.isBusy) {
            manager.tracker.reportTaggedAction(
              strings[10], task.digits,
              found.channel.applicationType, found.channel.version, strings[17]
            )
            manager.notifier.showMessage(msg)
          } else {
            manager.tracker.reportTaggedAction(
              strings[10], task.digits,
              found.channel.applicationType, found.channel.version, strings[13]
            )
          }
        } finally {
          // This finally covers only the install path, so release and stop run once per install
          // attempt, whether it succeeds or fails.
          manager.itemStore.release()
          task.stop()
        }
      }
    }
  }

  companion object {
    private val strings: Array<String>

    // Decodes the encrypted string table, stored in two parts with different keys
    init {
      val result = Array(18) { "" }
      var i = 0
      var string = ""
      var length = string.length
      var j = 8
      var k = -1
      outer@ while (true) {
        // Same two-part scheme as the other decoders, with this class's own starting lengths, keys
        // and pattern.
        var key = 79
        k++
        var chunk = string.substring(k, k + j)
        var l = -1
        while (true) {
          val s = { s: String ->
            val c = s.toCharArray().let {
              if (it.size < 2) {
                it[0] = (it[0].toInt() xor '\u0006'.toInt()).toChar()
              }
              it
            }

            for (i2 in c.indices) c[i2] = (c[i2].toInt() xor (key xor when(i2 % 7) {
              0 -> 85
              1 -> 17
              2 -> 42
              3 -> 94
              4 -> 17
              5 -> 86
              else -> 6
            })).toChar()

            (String(c) as java.lang.String).intern()
          }(chunk)

          if (l == 0) {
            result[i++] = s
            k += j
            if (k < length) j = string[k].toInt()
            else break@outer
          } else {
            result[i++] = s
            k += j
            if (k < length) {
              j = string[k].toInt()
              continue@outer
            } else {
              string = ""
              length = string.length
              j = '\r'.toInt()
              k = -1
            }
          }

          key = 41
          k++
          chunk = string.substring(k, k + j)
          l = 0
        }
      }

      strings = result
    }
  }

  /**
   * Lets the instance serve as an (EntryBundle, DownloadTask) callback.
   */
  override fun invoke(
    bundle: EntryBundle,
    task: DownloadTask
  ) {
    execute(bundle, task)
  }
}
