/*
 * Adapts EventWiring.initListeners to a callback that takes a pair of States; both states are
 * ignored, so each pair reruns the listener setup on the held wiring instance.
 */
package com.jetbrains.toolbox

private class RefreshOnPairEventAction(private val eventWiring: EventWiring) : (Pair<State, State>) -> Unit {
  override fun invoke(pair: Pair<State, State>) {
    this.handlePairEvent(pair)
  }

  fun handlePairEvent(pair: Pair<State, State>) {
    EventWiring.initListeners(this.eventWiring)
  }

  companion object {
    private val parameterName = decodeString(42, toXorChars(""))

    private fun decodeString(key: Int, cs: CharArray): String {
      for (index in cs.indices) {
        val c = cs[index]
        // Same positional XOR step as in the sibling files, with its own value table.
        cs[index] = (c.code xor (key xor when (index % 7) {
        0 -> 103
        1 -> 19
        2 -> 118
        3 -> 96
        4 -> 107
        5 -> 115
        else -> 87
        })).toChar()
      }
      return String(cs).intern()
    }

    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 87).toChar()
      }
      return cs
    }
  }
}
