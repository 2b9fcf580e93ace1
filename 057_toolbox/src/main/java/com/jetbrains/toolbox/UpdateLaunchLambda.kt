/*
 * Launches a background job that collects downloader items whose base status
 * UpdateManager.isRemovable accepts, logs how many there are, and removes them one by one under a
 * progress dialog. When LoopGuard.state() is non-null, both collecting and removing stop after the
 * first removable item.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

suspend fun UpdateManager.UpdateLaunchLambda(value: Unit) {
   Background.launch {
      // Decodes the encrypted message table
      val strings: Array<String?> = run {
         fun splitChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
               val index = 0
               chars[index] = (chars[index].code xor 119).toChar()
            }
            return chars
         }

         fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
               val k = when (i % 7) {
                  0 -> 77
                  1 -> 35
                  2 -> 76
                  3 -> 96
                  4 -> 6
                  5 -> 47
                  else -> 119
               }
               chars[i] = (chars[i].code xor (key xor k)).toChar()
            }
            return String(chars).intern()
         }
         val decoded = arrayOfNulls<String>(8)
         var count = 0
         var source = ""
         var length = source.length
         var size = 20
         var pos = -1
         var key = 83
         var second = false
         while (true) {
            pos++
            decoded[count++] = decodeString(key, splitChars(source.substring(pos, pos + size)))
            pos += size
            if (pos < length) {
               size = source[pos].code
               continue
            }
            // After the second source is used up the loop ends; otherwise it switches to the
            // second source with key 13 and a first chunk of 30.
            if (second) {
               break
            }
            source = ""
            length = source.length
            size = 30
            pos = -1
            key = 13
            second = true
         }
         decoded
      }
      val mode = LoopGuard.state()
      val toRemove: MutableList<ToolboxItem> = mutableListOf()
      // any is used for early exit: a removable item returns true only when mode is non-null, and
      // non-removable items never end the scan.
      downloader.listItems().any {
         val removable = UpdateManager.isRemovable(it.baseItem.status())
         if (removable) {
            toRemove.add(it)
            mode != null
         } else {
            false
         }
      }
      Logger.info(strings[2] + toRemove.size)
      if (toRemove.isNotEmpty()) {
         val aggregateTitle = i18n.tr(strings[6])
         val aggegateBody = i18n.tr(strings[5])
         val progressTitle = DialogMessage(aggregateTitle, aggegateBody)
         val progress = progressDialog.showProgress(progressTitle, ProgressMode.NORMAL)
         progress.setTotal(toRemove.size)
         for (item in toRemove) {
            val childProgress = progressDialog.showTaskProgress(item.baseItem.displayName(), ProgressMode.HIDDEN)
            // A failed removal is logged with the item key and skipped, so the child progress
            // still completes and the total still advances.
            try {
               downloader.removeItemWithHook(item, childProgress)
            } catch (err: Throwable) {
               Logger.b(err, strings[1] + item.key)
            }
            childProgress.complete()
            progress.advance(1)
            // This matches the early exit above, since with a non-null mode the list holds at most
            // one item.
            if (mode != null) {
               break
            }
         }
         progress.complete()
      }
   }
}
