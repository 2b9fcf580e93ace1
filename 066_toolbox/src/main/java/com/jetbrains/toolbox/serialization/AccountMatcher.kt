/*
 * Predicate over AppChannel that is true when applicationId equals key and channelId equals value;
 * invoke delegates to matches, so instances can be passed as functions.
 */
package com.jetbrains.toolbox.serialization

internal class AccountMatcher(key: String, value: String) : (AppChannel) -> Boolean {
    private val key: String
    private val value: String

    init {
        this.key = key
        this.value = value
    }

    override fun invoke(t: AppChannel): Boolean {
        return matches(t)
    }

    fun matches(t: AppChannel): Boolean {
        return t.applicationId == key && t.channelId == value
    }
}
