/*
 * Hands owner.current to whatever AbstractPackageHandler this is invoked with, through onUpdate;
 * owner.current is read anew on each call, so later changes to the owner are passed on.
 */
package com.jetbrains.toolbox

private class DescriptionSetter(
  private val owner: ToolboxItemState
) : (AbstractPackageHandler) -> Unit {

  override fun invoke(new: AbstractPackageHandler) {
    new.onUpdate(owner.current)
  }

  companion object {
    private val paramName = decodeString(119, toXorChars(""))

    private fun toXorChars(string: String): CharArray {
      val initial = string.toCharArray()
      if (initial.size < 2) {
        initial[0] = (initial[0].code xor 0xf).toChar()
      }

      return initial
    }

    // Reverses the per-position XOR encoding of a string constant
    private fun decodeString(index: Int, array: CharArray): String {
      var i = 0
      val size = array.size
      while (i < size) {
        val c = array[i]
        // The mask for position i is index XOR a constant picked by i % 7, so positions 0, 7, 14
        // share one mask; XOR undoes itself, so masking the same chars again restores them.
        val key = index xor when (i % 7) {
          0 -> 8
          1 -> 114
          2 -> 32
          3 -> 21
          4 -> 13
          5 -> 89
          else -> 15
        }

        array[i] = (c.code xor key).toChar()
        i++
      }

      return String(array).intern()
    }
  }
}
