/*
 * A singleton callback that turns auto-update off on any State it receives, whatever its current
 * setting; as an object, one instance serves all callers.
 */
package com.jetbrains.toolbox

private object ResetFlagAction : (State) -> Unit {
  override fun invoke(state: State) {
    this.disableFlag(state)
  }

  fun disableFlag(state: State) {
    state.setAutoUpdate(false)
  }

  private val parameterName = decodeString(81, toXorChars(""))

  private fun decodeString(key: Int, cs: CharArray): String {
    for (index in cs.indices) {
      val c = cs[index]
      // Same positional XOR step as in the sibling files, with its own value table.
      cs[index] = (c.code xor (key xor when (index % 7) {
      0 -> 97
      1 -> 3
      2 -> 118
      3 -> 10
      4 -> 89
      5 -> 108
      else -> 76
      })).toChar()
    }
    return String(cs).intern()
  }

  private fun toXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
      cs[0] = (cs[0].code xor 76).toChar()
    }
    return cs
  }
}
