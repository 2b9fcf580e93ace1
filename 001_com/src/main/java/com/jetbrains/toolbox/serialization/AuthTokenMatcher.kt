/*
 * Predicate that accepts an ApplicationChannel only when its applicationId and channelId both
 * equal the two stored values.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.Lambda

internal class AuthTokenMatcher(private val expectedType: String, private val expectedTokenType: String) : Lambda<Boolean>(1), (ApplicationChannel) -> Boolean {
  fun matches(t: ApplicationChannel): Boolean {
    return t.applicationId == expectedType && t.channelId == expectedTokenType
  }

  /**
   * Lets the matcher be passed wherever a function from ApplicationChannel to Boolean is expected.
   */
  override fun invoke(o: ApplicationChannel) = matches(o)
}
