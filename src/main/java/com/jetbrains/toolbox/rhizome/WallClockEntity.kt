/*
 * Keeps a Clock in one durable, shared database entity so the current wall-clock time can be read
 * through it. create must run inside a change scope before now is used. The clock is stored as a
 * string and only the system clock can be written.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Means of getting "wall" clock =)
 */
class WallClockEntity(override val eid: EID) : Entity {
    companion object : DurableEntityType<WallClockEntity>(WallClockEntity::class, ::WallClockEntity) {
        private val ClockAttribute = requiredValue("clock", ClockSerializer)


        context(_: ChangeScope)
        fun create(clock: Clock): WallClockEntity {
            return shared {
                // An existing entity is returned as is, so a clock passed on a later call is
                // ignored and the type is registered only once.
                singleOrNull() ?: run {
                    register(WallClockEntity)
                    new {
                        it[ClockAttribute] = clock
                    }
                }
            }
        }

        fun now(): Instant {
            // Expects exactly one entity to exist.
            val entity = single()
            return entity.clock.now()
        }
    }

    val clock by ClockAttribute


    /**
     * Only Clock.System maps to "system" and back; any other clock or string raises an error.
     */
    private object ClockSerializer : KSerializer<Clock> {
        override val descriptor: SerialDescriptor
            get() = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: Clock) {
            when (value) {
                Clock.System -> {
                    encoder.encodeString("system")
                }

                else -> error("Can't serialize non-system clocks")
            }
        }

        override fun deserialize(decoder: Decoder): Clock {
            val type = decoder.decodeString()
            return when (type) {
                "system" -> Clock.System
                else -> error("Unknown clock type: $type")
            }
        }

    }
}
