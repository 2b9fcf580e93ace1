/*
 * Fills a feature-usage event for an update of the application itself. The class is a function
 * object that copies its constructor values into a ToolActionUpdate. The source version is always
 * the running Build.version and the target is the given build. The product name is the second
 * entry of a two-entry table, which is split and XOR-decoded from a packed string when the file
 * loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionUpdate

internal class SelfUpdateFusAction(val id: Int, val stage: String, val isAutoUpdate: Boolean, val build: String, val result: String) : kotlin.Function1<ToolActionUpdate, kotlin.Unit> {
    override fun invoke(event: ToolActionUpdate) {
      event.id = id
      event.product = updateFusMessages[1]
      event.stage = stage
      event.autoUpdate = isAutoUpdate
      // Only the target build differs between events, because the source is always the running
      // version.
      event.from = Build.version
      event.to = build
      event.result = result
    }
}

// splits the packed table into segments; each following segment length is stored in the char before it
private fun unpackUpdateFusMessages(s: String, p: Int): Array<String> {
  val ss = Array<String>(2) { "" }
  var pe = p
  var n = 0
  var i = -1
  while (true) {
    i++
    ss[n++] = decodeUpdateFusMessage(s.substring(i, i + pe), 16)
    i += pe
    if (i >= s.length) break
    pe = s[i].code
  }
  return ss
}

/**
 * Uses the same scheme as the self-build decoder, but with its own per-index values and a
 * single-char flip of 95.
 */
private fun decodeUpdateFusMessage(text: String, key: Int): String {
  fun flipSingleChar(arr: CharArray): CharArray {
    if (arr.size < 2) {
      arr[0] = (arr[0].code xor 95).toChar()
    }
    return arr
  }
  return String(flipSingleChar(text.toCharArray()).mapIndexed { j, c ->
    (c.code xor (key xor (when (j % 7) {0 -> 84; 1 -> 17; 2 -> 37; 3 -> 94; 4 -> 27; 5 -> 28; else -> 95 }))).toChar()
  }.toCharArray()).intern()
}

private val updateFusMessages: Array<String> = unpackUpdateFusMessages("", 15)
