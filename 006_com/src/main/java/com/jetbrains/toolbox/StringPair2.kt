/*
 * Immutable name/value pair of strings with value-based equality and hashing; its string form puts
 * two entries of a companion string table around the name and value.
 */
package com.jetbrains.toolbox

public class StringPair2(name: String, value: String) {
  public val name: String
  public val value: String

  init {
    var name = name
    var value = value
    this.name = name
    this.value = value
  }

  override fun toString(): String {
    val builder = StringBuilder().append(strings[1]).append(name).append(strings[0]).append(value).append("")
    return builder.toString()
  }

  public override fun hashCode(): Int {
    // For name "a" and value "b" this gives 97*31+98 = 3105, while swapping them gives 98*31+97 =
    // 3135.
    return name.hashCode() * 31 + value.hashCode()
  }

  public override operator fun equals(other: Any?): Boolean {
    // The same reference returns true before the type and field checks run.
    if (this !== other) {
      if (other is StringPair2) {
        if (name == other.name && value == other.value) {
          return true
        }

        return false
      }

      return false
    } else {
      return true
    }
  }

  companion object {
    private val strings: Array<String>
      get() {
        return arrayOf<String>("c*#\u000ez;}~\u0014&q-Z<\u0006\u007f\u0014K\'F,\f:v_Xr", "L\u0006fw\u0014\"|i\u00031A%Ei\u0016ehX", "S>?xd~`\'R>s2f\u000ch}7c*i\u007fhgc_\u000ecwSom/c:\u007ff~t\u0007wo", "S 08j*[{dJt\'T\u0012>:yA\u0003rp@(CYv\"`\u000fF\u0006nrLN\u000b\"&zf,@6j=\u000f.B\u0011xw\u000eq1\\")
      }
  }
}
