/*
 * Predicate over AppChannelInfo that is true only when both name and type equal the values given
 * at construction; invoke delegates to matches.
 */
package com.jetbrains.toolbox.serialization

private class NameTypeMatcher(expectedName: String, expectedType: String) : (AppChannelInfo) -> Boolean {
    private val expectedName: String

    private val expectedType: String

    override fun invoke(info: AppChannelInfo): Boolean {
        return this.matches(info)
    }

    fun matches(info: AppChannelInfo): Boolean {
        // Both comparisons are exact, case-sensitive String equality.
        return info.name == this.expectedName && info.type == this.expectedType
    }

    init {
        this.expectedName = expectedName
        this.expectedType = expectedType
    }
}
