/*
 * Runs one tool action as a two-argument function. It finds the remote entry for `source`,
 * resolves that entry's latest location through the install manager, and picks the update toward
 * `target`. It then either queues `source` for later or performs and applies the update. Each
 * early exit logs a debug message through the notifier. Once the update attempt begins, the event
 * log gets a start report and a success or failure report.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

/**
 * Looks up the remote entry for the captured source, resolves its update and runs it, reporting
 * each outcome to the event log and the notifier.
 */
internal class ActionExecutor(
  internal val scheduler: UpdateScheduler,
  internal val source: fR,
  internal val target: fR,
) : Lambda<Unit>(2), Function2<Any?, Any?, Unit> {
  /**
   * The casts throw if the arguments are not an EntrySet and a DownloadTask.
   */
  override fun invoke(o: Any?, o3: Any?): Unit {
    runAction(o as EntrySet, o3 as DownloadTask)
    return Unit
  }

  fun runAction(m: EntrySet, mq1: DownloadTask) {
    val e = texts
    val cachedInts = ProductDescriptor.cachedInts
    val pair = m.findRemoteEntry(source)
    if (pair == null) {
      scheduler.notifier.logDebug(e[0])
      return
    }

    // Any throwable here ends the action, logging its message or a fallback text when the message
    // is null.
    val pair2: ChannelLocation = try {
      scheduler.installManager.resolveLocation(pair.latest)
    } catch (e1: Throwable) {
      scheduler.notifier.logDebug(e1.message ?: e[15])
      return
    }

    val installChannel2 = pair.findUpdate(pair2, target)
    if (installChannel2 == null) {
      scheduler.notifier.logDebug(e[16])
      return
    }

    val jsonObject2 = installChannel2.details.json
    // When this flag in the update details is true and the referenced hash is absent from
    // settings, `source` is queued in taskHolder instead of being updated.
    if (
      jsonObject2.a(e[2]).asBoolean(false) &&
        !scheduler.settings.root.isHashPresent(jsonObject2.a(e[14]).asText())
    ) {
      scheduler.taskHolder.add(ResourcePair(source, createObject()))
      return
    }

    scheduler.eventLog.reportToolActionNamed(
      e[11],
      mq1.digits,
      installChannel2.details.productCode,
      installChannel2.details.channelName,
    )
    try {
      val update = scheduler.performUpdate(installChannel2, mq1)
      // The Revision comes from objects nested three levels deep in `source`; a missing level
      // throws inside the try and is reported as a failure.
      val revision = Revision(source.a(e[17]).asObject().a(e[12]).asObject().a(e[3]).asObject())
      scheduler.upgradeTo(update, revision, scheduler.settings.root.isPaused)
      scheduler.eventLog.reportToolActionNamed(
        e[8],
        mq1.digits,
        installChannel2.details.productCode,
        installChannel2.details.channelName,
        e[1],
      )
    } catch (e3: Throwable) {
      val message3 = e3.message ?: e[6]
      val s = message3
      W7.i.d(e3, s)
      // A task no longer running gets an extra report and debug log. It returns there only when
      // cachedInts is non-null; otherwise it also falls through to the second failure report.
      if (!mq1.isRunning) {
        scheduler.eventLog.reportToolActionNamed(
          e[5],
          mq1.digits,
          installChannel2.details.productCode,
          installChannel2.details.channelName,
          e[4],
        )
        scheduler.notifier.logDebug(s)
        if (cachedInts != null) return
      }
      scheduler.eventLog.reportToolActionNamed(
        e[5],
        mq1.digits,
        installChannel2.details.productCode,
        installChannel2.details.channelName,
        e[10],
      )
      return
    } finally {
      // Runs after success, after a caught failure, and after the return inside catch, but not
      // after the early returns above the try.
      scheduler.installManager.release()
      mq1.finish()
    }
  }

  companion object {
    // Two literals hold the strings back to back, each decoded with its own key; every string after
    // the first of a literal is preceded by its length.
    private val texts: Array<String> = run {
      val result = Array<String>(18) { "" }
      var count = 0
      var packed = ""
      var length = "".length
      var chunk = 14
      var key = 52
      var pos = -1
      var secondPart = false
      while (true) {
        pos++
        result[count++] = decode(key, toChars(packed.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
          chunk = packed[pos].code
          continue
        }
        if (secondPart) {
          break
        }
        packed = ""
        length = "".length
        chunk = 27
        key = 110
        pos = -1
        secondPart = true
      }
      result
    }

    // Strings shorter than two characters get one extra XOR on their first character.
    private fun toChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        // An empty input would fail at `cs[0]`.
        cs[0] = (cs[0].code xor 0x64).toChar()
      }
      return cs
    }

    // Removes the XOR mask from a stored string literal.
    private fun decode(key: Int, cs: CharArray): String {
      for (idx in cs.indices) {
        // The mask repeats every seven characters and is combined with the key; for example, key
        // 52 at index 0 gives 52 xor 9 = 61.
        val mask = when (idx % 7) {
          0 -> 9
          1 -> 62
          2 -> 67
          3 -> 87
          4 -> 29
          5 -> 50
          else -> 100
        }
        cs[idx] = (cs[idx].code xor (key xor mask)).toChar()
      }
      // Interning makes equal decoded strings share one instance.
      return String(cs).intern()
    }
  }
}
