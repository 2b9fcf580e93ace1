/*
 * Wraps a process id as a value: equals and hashCode use only pid, and toString prints PREFIX
 * followed by the number. PREFIX is computed once when the companion object initializes.
 */
package com.jetbrains.toolbox

class ProcessId(val pid: Long) {
  public override fun toString(): String {
    // The output is PREFIX followed by pid in decimal; the empty string adds nothing.
    return PREFIX + this.pid + ""
  }

  public override fun hashCode(): Int {
    return this.pid.hashCode()
  }

  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ProcessId) return false
    val isEqual = this.pid == other.pid
    if (!isEqual) return false
    return true
  }

  companion object {
    // toString prefix, stored XOR-encoded and decoded on class load.
    private val PREFIX: String = decode(75, flipSingle(""))

    private fun flipSingle(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x10).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key xor a mask chosen by index mod 7; at index 0 with key 75 that is
     * 75 xor 61 = 118.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 61
          1 -> 91
          2 -> 66
          3 -> 127
          4 -> 27
          5 -> 105
          else -> 16
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

}
