/*
 * Reacts to the reason an update happened by notifying the user and reporting catalog entries to
 * the app updater. It snapshots ProtocolMessage.descriptors and the session catalog, then flushes
 * updater statistics for every reason. Next it branches on the reason. USER_REQUEST builds a
 * localized notice, LOCAL_FEED_UPDATED and PROJECTS_DETECTED report entries, and other reasons add
 * nothing. Descriptors being non-null gates some of the reports. Every call ends by emitting the
 * installer's current status on itemSignal.
 */
package com.jetbrains.toolbox

public class UpdateReasonHandler(private val itemInstaller: ItemInstaller2) {

  /**
   * Handles the [UpdateReason] of an update: notifies the user on request and reports
   * the catalog's applications and projects to the updater, then emits the current status.
   */
  public suspend fun handle(reason: UpdateReason) {
    val descriptors = ProtocolMessage.descriptors
    // The catalog is taken once, so every report in a branch sees the same snapshot.
    val catalog = itemInstaller.session.catalog()

    // Flushed for every reason, including those the when ignores.
    itemInstaller.appUpdater.flushStatistics()

    when (reason) {
      UpdateReason.USER_REQUEST -> {
        // With 3 installed items, trn chooses between table entries 0 and 5 using the count 3 and
        // also passes 3 as the format argument. With 0, one of two single-form messages is used
        // instead.
        val i = catalog.countInstalled()
        val text = if (i > 0) {
          getI18n().trn(decodedStrings[0], decodedStrings[5], i.toLong(), i)
        } else {
          val hasApplications = catalog.applications.isNotEmpty()
          // The alternate message needs both a non-empty application list and an enabled plugin
          // registry; failing either gives entry 1.
          if (hasApplications && itemInstaller.pluginRegistry.isEnabled()) {
            getI18n().tr(decodedStrings[3])
          } else {
            getI18n().tr(decodedStrings[1])
          }
        }

        itemInstaller.notifier.notify(text)

        // For a user request, both reports happen only when descriptors is non-null.
        if (descriptors != null) {
          itemInstaller.appUpdater.reportLocalEntries(catalog.applications)
          itemInstaller.appUpdater.reportProjectEntries(catalog.projects)
        }
      }

      UpdateReason.LOCAL_FEED_UPDATED -> {
        // Local entries are reported unconditionally here, while project entries still depend on
        // descriptors.
        itemInstaller.appUpdater.reportLocalEntries(catalog.applications)
        if (descriptors != null) {
          itemInstaller.appUpdater.reportProjectEntries(catalog.projects)
        }
      }

      UpdateReason.PROJECTS_DETECTED -> {
        itemInstaller.appUpdater.reportProjectEntries(catalog.projects)
      }

      else -> {}
    }

    // Reached for every reason, so listeners get a fresh status even when nothing was reported.
    itemInstaller.itemSignal.emit(itemInstaller.currentStatus)
  }

  private companion object {
    private val decodedStrings: Array<String> = decodeTable()

    private fun decodeTable(): Array<String> {
      val ss = arrayOfNulls<String>(7)
      var i = 0
      var s = ""
      var length = s.length
      var c = '\u0010'
      var i1 = -1
      outer@ while (true) {
        var i2 = 49
        i1++
        var s1 = s.substring(i1, i1 + c.code)
        var i3 = -1
        while (true) {
          val s2 = buildString(i2, xorChars(s1))
          ss[i++] = s2
          i1 += c.code
          if (i3 == 0) {
            if (i1 >= length) {
              break@outer
            }
            c = s[i1]
          } else {
            if (i1 < length) {
              c = s[i1]
              continue@outer
            }
            // switch to the second part of the table
            s = ""
            length = s.length
            c = '$'
            i1 = -1
          }
          i2 = 33
          i1++
          s1 = s.substring(i1, i1 + c.code)
          i3 = 0
        }
      }
      return ss.requireNoNulls()
    }

    private fun xorChars(s: String): CharArray {
      val cs = s.toCharArray()
      // Only one-character segments are changed here; longer ones pass through to buildString as
      // they are.
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x52).toChar()
      }
      return cs
    }

    private fun buildString(i: Int, cs: CharArray): String {
      var index = 0
      while (index < cs.size) {
        var i7 = when (index % 7) {
          0 -> 112; 1 -> 44; 2 -> 101; 3 -> 88; 4 -> 8; 5 -> 110
          else -> 82
        }
        // The per-char key is i xor a value that repeats every 7 positions, with i being 49 or 33
        // depending on the table part.
        cs[index] = (cs[index].code xor (i xor i7)).toChar()
        index++
      }
      return java.lang.String(cs).intern()
    }
  }
}
