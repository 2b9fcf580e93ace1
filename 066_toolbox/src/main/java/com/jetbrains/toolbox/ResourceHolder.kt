/*
 * Wraps one Defaults2 value as a serializable ApplicationStrings subtype, using
 * ApplicationInfoSerializer for that field, so the inherited serialize() writes it through
 * ToolboxSettings.json. Equality and hashing rely only on the wrapped descriptor.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ApplicationInfoSerializer
import com.jetbrains.toolbox.serialization.Defaults2
import kotlinx.serialization.Serializable

@Serializable
data class ResourceHolder(
    @Serializable(with = ApplicationInfoSerializer::class) private val descriptor: Defaults2
) : ApplicationStrings() {

        override fun hashCode(): Int {
            return this.descriptor.hashCode()
        }

        /**
         * Identity returns true and any non-ResourceHolder, including null, returns false.
         * Otherwise the result is the descriptor's own equals, which stays consistent with
         * hashCode returning the descriptor's hash.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            } else if (other !is ResourceHolder) {
                return false
            } else {
                val that = other as ResourceHolder
                return if (this.descriptor != that.descriptor) {
                    false
                } else {
                    true
                }
            }
        }
}
