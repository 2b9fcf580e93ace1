/*
 * Wraps a single FeedList as a serializable ApplicationStrings subtype, with FeedListSerializer
 * deciding how that field is written. Equality and hashing defer entirely to the payload.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class PayloadHolder(
    @Serializable(with = FeedListSerializer::class) private val payload: FeedList
) : ApplicationStrings() {
    override fun hashCode(): Int {
        return payload.hashCode()
    }

    /**
     * Two holders are equal exactly when their payloads are equal under FeedList's own equals,
     * which matches hashCode returning the payload's hash unchanged.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is PayloadHolder) {
            return false
        } else {
            val that = other as PayloadHolder
            return if (payload != that.payload) {
                false
            } else {
                true
            }
        }
    }
}
