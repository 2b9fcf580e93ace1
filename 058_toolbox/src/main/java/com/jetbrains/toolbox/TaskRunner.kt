/*
 * Runs one installation step for source and reports its outcome. runTask calls runInstalledStatic;
 * on failure it logs, shows an error and records a failure event, and on success it shows the
 * item, notifies listeners, updates version info and records a success event. On both paths the
 * outer finally releases the install manager and finishes the session.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class TaskRunner(val scheduler: UpdateScheduler, val source: Guard, val session: Connection, val info: VersionSelector, val target: Guard) : Lambda<Unit>(0), () -> Unit {
   override operator fun invoke() {
      this.runTask()
   }

   fun runTask() {
      try {
         // The inner try covers only the install call and its success log, so a failure in either
         // one takes the error path and returns early.
         try {
            UpdateScheduler.runInstalledStatic(this.scheduler, this.source, this.session)
            W7.i.a(StringBuilder().append(strings[1]).append(this.source).append(strings[3]).toString())
         } catch (e: Throwable) {
            W7.i.c(StringBuilder().append(strings[6]).append(this.source).append(strings[5]).append(e.message).toString())
            this.scheduler.notifier.showError(StringBuilder().append(strings[2]).append(e.message).toString())
            this.scheduler.eventLog.record(this.info.descriptorName, this.source.title, this.target.title, strings[4])
            // Returning here still runs the outer finally, so the install manager and session are
            // released on the failure path too.
            return
         }
         // These steps run only after a successful install; an exception from any of them skips
         // the steps after it but still reaches the finally.
         ItemOpener.show(this.scheduler.historyRecorder, this.source, this.target)
         UpdateScheduler.forEachListenerStatic(this.scheduler) { listener: UpdateListener -> listener.onInstalled(this.target, this.source) }
         // Version info is taken from source.raw, not from target.
         UpdateScheduler.updateVersionInfoStatic(this.scheduler, this.info, this.source.raw)
         this.scheduler.eventLog.record(this.info.descriptorName, this.source.title, this.target.title, strings[0])
      } finally {
         // Release comes before finish, including when an exception is thrown after the inner
         // catch.
         this.scheduler.installManager.release()
         this.session.finish()
      }
   }

   @Suppress("UNCHECKED_CAST")
   companion object {
      private val strings: Array<String>

      init {
         // Encrypted string table: length-prefixed chunks in two parts, each with its own seed
         val table = arrayOfNulls<String>(7)
         var count = 0
         var data = ""
         var length = data.length
         var chunkLength = 9
         var seed = 14
         var secondPart = false
         var index = -1
         while (true) {
            index++
            table[count++] = decrypt(seed, prepare(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
               chunkLength = data[index].code
               continue
            }
            if (secondPart) {
               break
            }
            secondPart = true
            data = ""
            length = data.length
            chunkLength = 34
            seed = 118
            index = -1
         }
         strings = table as Array<String>
      }

      private fun prepare(text: String): CharArray {
         val chars = text.toCharArray()
         if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x43).toChar()
         }
         return chars
      }

      private fun decrypt(seed: Int, chars: CharArray): String {
         for (i in chars.indices) {
            val mask = when (i % 7) {
               0 -> 70
               1 -> 38
               2 -> 78
               3 -> 81
               4 -> 81
               5 -> 120
               else -> 67
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
         }
         return String(chars).intern()
      }
   }
}
