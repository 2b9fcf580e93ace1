/*
 * Keeps a map entry only when its key, read as a file path, exists; relative paths resolve against
 * the working directory.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR
import java.io.File

private object ExistingFileFilter : Function1<MutableMap.MutableEntry<String, ZgR>, Boolean> {

   override fun invoke(entry: MutableMap.MutableEntry<String, ZgR>): Boolean {
      return File(entry.key).exists()
   }
}
