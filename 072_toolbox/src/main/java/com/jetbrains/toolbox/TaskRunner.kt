/*
 * Runs an uninstall-then-install sequence. run uninstalls fileTree through the presenter. Only if
 * that succeeds does it dispatch fileTree to target, pass a ParameterBinder for this runner to
 * forEachHandler, install from fileTree's data and report with strings[0]. A failed uninstall goes
 * to W9.c, is shown through failSafeNotify, is reported with strings[5] and ends the run early. In
 * every case the finally block finishes the progress tracker and unregisters sink. Messages come
 * from a seven-slot table that the companion's init fills in two passes.
 */
package com.jetbrains.toolbox

import kotlin.jvm.a.vq
import org.tinylog.a.W9

internal class TaskRunner(
   val presenter: FeedPresenter,
   val fileTree: AppContext,
   val sink: Listener,
   val profile: ExtensionItem,
   val target: AppContext
) : vq<Unit> {

   override fun b() {
      this.run()
   }

   fun run() {
      try {
         // Only the uninstall step and its W9.a call are guarded. A Throwable from dispatchItem,
         // forEachHandler, installFromFile or the later report is not caught here. It propagates
         // once the finally block has run.
         try {
            presenter.uninstallApp(fileTree, sink)
            W9.a(StringBuilder().append(strings[3]).append(fileTree).append(strings[6]).toString())
         } catch (e: Throwable) {
            W9.c(StringBuilder().append(strings[4]).append(fileTree).append(strings[1]).append(e.message).toString())
            presenter.failSafeNotify.show("${strings[2]}${e.message}")
            presenter.notifier.report(profile.getAccountId(), fileTree.getLabel(), target.getLabel(), strings[5])
            // Returning here still runs the finally block, so progress is finished and sink is
            // unregistered on this path as well.
            return
         }

         presenter.dispatcher.dispatchItem(fileTree, target)
         presenter.forEachHandler(ParameterBinder(this))
         presenter.installFromFile(profile, fileTree.getData())
         presenter.notifier.report(profile.getAccountId(), fileTree.getLabel(), target.getLabel(), strings[0])
      } finally {
         presenter.progressTracker.finish()
         sink.unregister()
      }

   }

   companion object {

      private val strings: Array<String>

      private fun decode(key: Int, value: CharArray): String {
         var index = 0

         while (true) {
            if (value.size <= index) {
               return String(value).intern()
            }

            val salt: Int
            when (index % 7) {
               0 -> salt = 39
               1 -> salt = 50
               2 -> salt = 119
               3 -> salt = 36
               4 -> salt = 118
               5 -> salt = 19
               else -> salt = 50
            }

            value[index] = (value[index].code xor (key xor salt)).toChar()
            ++index
         }
      }

      // Unpacks the two-part string table
      init {
         val table = Array(7) { "" }
         var count = 0
         var packed = ""
         var packedLength = packed.length
         var chunkLength = 9
         var offset = -1
         var key = 118
         var secondPart = false

         while (true) {
            offset++
            val chars = packed.substring(offset, offset + chunkLength).toCharArray()
            if (chars.size < 2) {
               chars[0] = (chars[0].code xor 0x32).toChar()
            }

            // The key switches from 118 to 100 for the second part, and count carries on, so the
            // second part's strings follow the first part's in the table.
            table[count++] = decode(key, chars)
            offset += chunkLength
            if (offset < packedLength) {
               chunkLength = packed[offset].code
            } else if (!secondPart) {
               packed = ""
               packedLength = packed.length
               chunkLength = 6
               offset = -1
               key = 100
               secondPart = true
            } else {
               break
            }
         }

         strings = table
      }
   }
}
