/*
 * Holds six strings as one serializable subtype of the sealed ApplicationStrings, so the inherited
 * serialize() encodes it with ToolboxSettings.json through the sealed base serializer. Equality
 * and hashing both use all six fields in declaration order.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionInfo(
    private val key: String,
    private val value: String,
    private val scope: String,
    private val origin: String,
    private val source: String,
    private val target: String,
) : ApplicationStrings() {
        /**
         * Folds the field hashes in declaration order as result = 31 * result + next; for example,
         * a key hash of 1 and a value hash of 2 give 33 before scope is added. Int arithmetic
         * wraps on overflow without error.
         */
        override fun hashCode(): Int {
            var result = this.key.hashCode()
            result = 31 * result + this.value.hashCode()
            result = 31 * result + this.scope.hashCode()
            result = 31 * result + this.origin.hashCode()
            result = 31 * result + this.source.hashCode()
            result = 31 * result + this.target.hashCode()
            return result
        }

        /**
         * The same instance returns true at once, and anything that is not a ConnectionInfo, null
         * included, is unequal. Fields are then compared in the order hashed, and the first
         * mismatch returns false, so equal objects also have equal hashCode values.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            } else if (other !is ConnectionInfo) {
                return false
            } else {
                val that = other as ConnectionInfo
                if (this.key != that.key) {
                    return false
                } else if (this.value != that.value) {
                    return false
                } else if (this.scope != that.scope) {
                    return false
                } else if (this.origin != that.origin) {
                    return false
                } else if (this.source != that.source) {
                    return false
                } else {
                    return this.target == that.target
                }
            }
        }
}
