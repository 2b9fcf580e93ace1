/*
 * Removes locally installed builds of the application itself, with progress shown per build.
 * removeSelfBuilds keeps only the items whose application type isSelf accepts, logs how many it
 * found, then removes each through locals.removeBuild under a hidden child progress while a
 * visible parent progress advances. A failed removal is logged and does not stop the loop. When
 * handlers() returns null, at most one build is collected and removed. Log and progress text comes
 * from a message table unpacked when the file loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import org.tinylog.kotlin.Logger

internal suspend fun UpdateManagerImpl.removeSelfBuilds(items: List<LocalFeedItem>) {
  val handlers = ApplicationManagerImpl.handlers()
  val list = ArrayList<LocalFeedItem>()
  for (item in items) {
    if (!UpdateManagerImpl.isSelf(item.feedItem.applicationType))
      continue
    list.add(item)
    // without handlers only the first matching item is taken
    if (handlers == null) break
  }
  Logger.info(selfBuildMessages[1] + list.size)
  if (list.isNotEmpty()) {
    val s = i18n.tr(selfBuildMessages[2])
    val manager = progressManager
    val progress = manager.createProgress(s, ActionProgress.ProgressType.NORMAL)
    // One step per collected build, so each removal advances the parent by one: three builds give
    // three steps.
    progress.totalSteps(list.size)
    for (item in list) {
      val progress1 = manager.createProgress(item.feedItem.build, ActionProgress.ProgressType.HIDDEN)
      try {
        locals.removeBuild(item, progress1)
      } catch (e: Throwable) {
        Logger.info(e, selfBuildMessages[0] + item)
      }
      progress1.close()
      progress.advance(1)
      if (handlers == null) break
    }
    progress.close()
  }
}

// splits the packed table into segments; each following segment length is stored in the char before it
private fun unpackSelfBuildMessages(s: String, p: Int): Array<String> {
  val ss = Array<String>(5) { "" }
  var se = s
  var pe = p
  var n = 0
  var i = -1
  while (true) {
    i++
    ss[n++] = decodeSelfBuildMessage(se.substring(i, i + pe), 94)
    i += pe
    if (i >= se.length) break
    pe = se[i].code
  }
  se = ""
  pe = 47
  i = -1
  while (true) {
    i++
    ss[n++] = decodeSelfBuildMessage(se.substring(i, i + pe), 100)
    i += pe
    if (i >= se.length) break
    pe = se[i].code
  }
  return ss
}

/**
 * Each char is XORed with the key combined with a value picked by its index mod 7. A one-char text
 * is first XORed once more with 74, and the result is interned.
 */
private fun decodeSelfBuildMessage(text: String, key: Int): String {
  fun flipSingleChar(arr: CharArray): CharArray {
    if (arr.size < 2) {
      arr[0] = (arr[0].code xor 74).toChar()
    }
    return arr
  }
  return String(flipSingleChar(text.toCharArray()).mapIndexed { j, c ->
    (c.code xor (key xor (when (j % 7) {0 -> 48; 1 -> 107; 2 -> 109; 3 -> 71; 4 -> 23; 5 -> 25; else -> 74 }))).toChar()
  }.toCharArray()).intern()
}

private val selfBuildMessages = unpackSelfBuildMessages("", 28)
