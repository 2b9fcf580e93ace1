/*
 * Returns true when the client's entry named by the argument holds the key as true or as a
 * non-empty string.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import kotlin.jvm.internal.Lambda

class ValueChecker(private val client: Zga, private val key: String) : (String) -> Boolean, Lambda<Boolean>(1) {

  override fun invoke(s: String): Boolean {

    // An empty argument skips the boolean test but still reaches the string test.
    return if (s != "" && client.Zc(s).asObjectOrEmpty().Zc(key).booleanOrDefault())
      true
    else
      client.Zc(s).asObjectOrEmpty().Zc(key).stringOrDefault().isNotEmpty()
  }
}
