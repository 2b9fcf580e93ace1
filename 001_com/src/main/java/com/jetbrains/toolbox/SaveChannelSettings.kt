/*
 * Holds a channel id, a name and a JSON settings object; writeSelf hands base state to
 * SerializableBase.write, then passes these at indices 0, 1 and 2.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

@Gp("saveChannelSettings")
@Gq
class SaveChannelSettings(
	val channelId: String,
	val name: String,
	val settings: JsonObject
) : SerializableBase() {
    companion object {
        @JvmStatic
        fun writeSelf(self: SaveChannelSettings, output: Hb, serialDesc: GB) {
            SerializableBase.write(self, output, serialDesc)

			// Base fields are written first, then this class's fields by element index
            output.a(serialDesc, 0, self.channelId)
            output.a(serialDesc, 1, self.name)
            // settings is passed with JsonObjectSerializer cast to Gj, unlike the two String
            // fields, which use the three-argument overload.
            output.a(serialDesc, 2, JsonObjectSerializer as Gj, self.settings)
        }
    }
}
