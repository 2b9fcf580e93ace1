/*
 * Adapts EventWiring.initListeners to a one-argument callback on AppSpec; the spec is ignored, so
 * each event reruns the listener setup on the same wiring instance.
 */
package com.jetbrains.toolbox

private class RefreshOnEventAction(private val eventWiring: EventWiring) : (AppSpec) -> Unit {
  override fun invoke(spec: AppSpec) {
    this.handleEvent(spec)
  }

  fun handleEvent(spec: AppSpec) {
    EventWiring.initListeners(this.eventWiring)
  }

  companion object {
    private val parameterName = decodeString(91, toXorChars(""))

    private fun decodeString(key: Int, cs: CharArray): String {
      for (index in cs.indices) {
        val c = cs[index]
        // Same positional XOR step as in the sibling files, with its own value table.
        cs[index] = (c.code xor (key xor when (index % 7) {
        0 -> 14
        1 -> 112
        2 -> 23
        3 -> 61
        4 -> 87
        5 -> 25
        else -> 56
        })).toChar()
      }
      return String(cs).intern()
    }

    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 56).toChar()
      }
      return cs
    }
  }
}
