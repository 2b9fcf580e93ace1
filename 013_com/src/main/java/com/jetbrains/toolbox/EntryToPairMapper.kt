/*
 * Turns a mutable map entry into a Pair of its key and value as they are at the time of the call.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR

private object EntryToPairMapper : Function1<MutableMap.MutableEntry<String, ZgR>, Pair<String, ZgR>> {

   override fun invoke(entry: MutableMap.MutableEntry<String, ZgR>): Pair<String, ZgR> {
      return Pair(entry.key, entry.value)
   }
}
