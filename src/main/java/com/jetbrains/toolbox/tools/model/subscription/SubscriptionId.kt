package com.jetbrains.toolbox.tools.model.subscription

import kotlinx.serialization.Serializable

/**
 * Identifies a subscription (a bundle of tools sold together); the well-known ones are in
 * [registry].
 */
@Serializable
@JvmInline
value class SubscriptionId(val value: String) {
    interface SubscriptionRegistry : Registry<SubscriptionId> {
        /** The subscription sold under sales code "ALL". */
        val APP: SubscriptionId

        /** The subscription sold under sales code "DUL". */
        val DUL: SubscriptionId
    }

    companion object {
        val registry: SubscriptionRegistry = object : SubscriptionRegistry {
            private val registry = WritableRegistry<SubscriptionId>()

            override val APP = registry.register(SubscriptionId("APP"))

            override val DUL = registry.register(SubscriptionId("DUL"))

            override val All: List<SubscriptionId>
                get() = registry.All
        }
    }
}
