/*
 * Walks the session catalog's applications and starts an install for each entry that has update
 * info and gets a task. As a suspend extension on ProgressController, it needs a catalog and a
 * reporter from submitProgress. If either is null, it shows a message and ends. Each install runs
 * in a coroutine launched on the installer. The companion fills an eleven-slot string table in two
 * blocks, each with its own key.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationUpdateCheckTask(private val itemInstaller: ItemInstaller2) {
    private suspend fun ProgressController.invokeSuspend() {

      val catalog = itemInstaller.getSession().catalog
      // With no catalog there is nothing to check, so the run ends before the receiver is hidden.
      if (catalog == null) {
        itemInstaller.notifier.showMessage(i18n.tr(strings[8]))
        return
      }
      // The receiver is hidden before it is given to submitProgress, whose null result is logged
      // and shown to the user.
      hide()
      val reporter = itemInstaller.taskRunner.submitProgress(this)
      if (reporter == null) {
        Logger.c(strings[4])
        itemInstaller.notifier.showMessage(i18n.tr(strings[10]))
        return
      }
      for (localEntry in catalog.applications) {
        if (reporter.isActive()) return

        val update = localEntry.buildLaunchInfo(itemInstaller.storage)
        if (update != null) {
          val taskProgress = itemInstaller.taskRunner.execute(
            localEntry.item, i18n.tr(strings[6]), ProgressMode.INDETERMINATE
          )
          // An item with no task is logged by name, and the loop moves on.
          if (taskProgress == null) {
            Logger.info("${strings[9]}${localEntry.item}${strings[5]}")
            continue
          }
          // Each reporter event puts this item's task back into indeterminate mode.
          reporter.events().subscribe { taskProgress.startIndeterminate() }
          // The loop does not wait for the install, so several installs may run at once.
          itemInstaller.launch { itemInstaller.installUpdate(localEntry, update, taskProgress) }
        }
      }

    }
  
   private companion object {
     private val strings: Array<String> = Array(11) { "" }

     init {
       var index = 0
       var encoded = ""
       var length = "".length
       var chunkLength: Char = '\n'
       var position = -1
       l1@while (true) {
         // The first block uses this key, and the second block switches to a different key.
         var key = 56
         var chunk = encoded.substring(++position, position + chunkLength.code)
         // the second pass reads a new encoded block with its own key
         var pass = -1
         // The pass value is -1 while reading the first block and 0 for the second; the end of the
         // second block leaves both loops.
         while (true) {
           val decoded = chunk.toCharArray().let { cs ->
             if (cs.size < 2) cs[0] = (cs[0].code xor 109).toChar()
             cs
           }.let { cs ->
             for (charIndex in cs.indices) {
               val ch = cs[charIndex]
               val mask = when(charIndex % 7) {
                 0 -> 84
                 1 -> 31
                 2 -> 43
                 3 -> 74
                 4 -> 40
                 5 -> 72
                 else -> 109
               }
               cs[charIndex] = (ch.code xor (key xor mask)).toChar()
             }
             java.lang.String(cs)
           }.intern()
           if (pass == 0) {
             strings[index++] = decoded
             position += chunkLength.code
             if (position >= length) break@l1
             chunkLength = encoded[position]
           } else {
             strings[index++] = decoded
             position += chunkLength.code
             if (position < length) {
               chunkLength = encoded[position]
               continue@l1
             }
             // Resets the cursor and length so the second block starts with its own first chunk
             // length.
             encoded = ""
             length = "".length
             chunkLength = '\u0011'
             position = -1
           }
           key = 51
           chunk = encoded.substring(++position, position + chunkLength.code)
           pass = 0
         }
       }
     }
   }
}
