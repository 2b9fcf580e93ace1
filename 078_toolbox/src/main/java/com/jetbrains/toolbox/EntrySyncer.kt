/*
 * Runs one pass over the current payload's local entries and installs and launches those that
 * offer more versions than should be kept. All this runs under a progress task registered through
 * settings. The hidden flag does three things: it picks the HIDDEN or INFERIOR progress kind, it
 * takes the kept count from settings or fixes it at one, and it suppresses user-facing error
 * reports. Each entry gets a child task tied to the registered context by a listener. After every
 * entry attempt, the channel registry is released and the child is unregistered; after the loop,
 * the registry is released and the root task is unregistered.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class EntrySyncer(private val serviceHub: ServiceHub, private val hidden: Boolean): () -> Unit {
  override fun invoke() {
    this.syncEntries()
  }
  fun syncEntries() {
    W7.i.b(strings[5])
    val payload: ResultPayload = this.serviceHub.eventBus.current()
    val rootTask: ExecutionContext = this.serviceHub.progressFactory.createTask(strings[2], if (hidden) ProgressKind.HIDDEN else ProgressKind.INFERIOR)
    val registration: ExecutionContext? = this.serviceHub.settings.register(rootTask)
    // A null registration ends the pass before any entry is looked at, and the user sees a report
    // only when the pass is not hidden.
    if (registration == null) {
      W7.i.d(strings[0])
      if (!hidden) {
        this.serviceHub.errorReporter.report(strings[6])
      }
      return
    }
    val entriesCount: ExecutionContext = registration
    try {
      for (entry in payload.localEntries) {
        entry as LocalEntry
        // Cancellation is checked once per entry, before any work on it; returning here still runs
        // the outer finally.
        if (entriesCount.isCancelled()) {
          return
        }
        if (entry.isIgnored()) {
          continue
        }
        // Hidden passes keep as many versions as settings give, visible passes keep one. Example:
        // with a kept count of 2, an entry offering three versions is processed and one offering
        // two is skipped by the check below.
        val selectedCount: Int = if (this.hidden) {
          this.serviceHub.settingsProvider.current().keptVersionCount()
        } else {
          1
        }
        val version: List<VersionOffer> = entry.versions()
        if (version.size <= selectedCount) {
          continue
        }
        // The ids passed on always start with the current build; the previous build is added only
        // when exactly two are kept and it exists, so other counts above one still pass a single
        // id.
        val versions: MutableList<String> = mutableListOf(entry.current().buildId())
        if (selectedCount == 2) {
          val previous: BuildVersion? = entry.previous()
          if (previous != null) {
            versions.add(previous.buildId())
          }
        }
        // A null child task skips only this entry and the loop goes on.
        val childTask: ExecutionContext? = this.serviceHub.settings.createTask(entry.current(), strings[4], if (this.hidden) ProgressKind.HIDDEN else ProgressKind.INFERIOR)
        if (childTask == null) {
          W7.i.b("${strings[1]}${entry.current()}${strings[3]}")
          continue
        }
        entriesCount.listeners().add(ChildTaskListener(childTask))
        try {
          this.serviceHub.installAndLaunchEntries(version, versions, entriesCount)
        } catch (e: Throwable) {
          // A failure in one entry is reported only on visible passes and never stops the loop.
          if (!hidden) {
            this.serviceHub.errorReporter.report(e.message ?: e.toString())
          }
        } finally {
          // These run after each entry attempt, whether it succeeded or threw.
          this.serviceHub.channelRegistry.release()
          childTask.unregister()
        }
      }

      return
    } finally {
      // Runs on normal completion, on a cancellation return and on any throw from the loop.
      this.serviceHub.channelRegistry.release()
      rootTask.unregister()
    }
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = arrayOfNulls<String>(7).also {
      val next = unpack("", 31, 79, it, 0)
      unpack("", 26, 27, it, next)
    } as Array<String>

    // Reads length-prefixed chunks from the packed data and decodes each one into the table.
    private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      // pos starts at -1 so the first increment lands on 0. Example: with firstLength 31, the
      // first chunk is chars 0 to 30, char 31 holds the next length, and the next increment skips
      // past it. The returned index is the next free slot.
      var index = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        out[index++] = decode(key, mask(data.substring(pos, pos + length)))
        pos += length
        if (pos >= data.length) {
          return index
        }
        length = data[pos].code
      }
    }

    private fun mask(s: String): CharArray {
      val chars = s.toCharArray()
      // Only one-character chunks get this extra XOR before decoding.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x26).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val shift = when (i % 7) {
          0 -> 44
          1 -> 48
          2 -> 94
          3 -> 54
          4 -> 81
          5 -> 52
          else -> 38
        }
        // Each char is XORed with key xor one of seven per-position values chosen by i % 7; intern
        // makes equal results share one instance.
        chars[i] = (chars[i].code xor (key xor shift)).toChar()
      }
      return String(chars).intern()
    }
  }
}
