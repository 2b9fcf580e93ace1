/*
 * Holds an event message with a list of event ids and three JSON objects, each defaulting to
 * empty. writeSelf writes the non-default elements in descriptor index order 0 to 3, and
 * EventMessageSerializer.serialize calls it between opening and closing the output.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Il
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer
import com.jetbrains.toolbox.emptyObject

@Gq
data class EventMessage(@Gp("event_id") val eventIds: List<String> = emptyList(),
                        @Gp("event_data") val eventData: JsonObject = emptyObject,
                        val metadata: JsonObject = emptyObject,
                        val options: JsonObject = emptyObject) {

    companion object {
        // elements still holding their default are written only when the encoder asks for defaults
        @JvmStatic
        fun writeSelf(self: EventMessage, output: Hb, serialDesc: GB) {
            // Comparison is by value, so an explicitly passed empty list counts as the default and
            // is skipped like one.
            if (self.eventIds != emptyList<String>() || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, Hj(Il.b), self.eventIds)
            }
            if (self.eventData != emptyObject || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, JsonObjectSerializer, self.eventData)
            }
            if (self.metadata != emptyObject || output.a(serialDesc, 2)) {
                output.a(serialDesc, 2, JsonObjectSerializer, self.metadata)
            }
            if (self.options != emptyObject || output.a(serialDesc, 3)) {
                output.a(serialDesc, 3, JsonObjectSerializer, self.options)
            }
        }
    }
}
