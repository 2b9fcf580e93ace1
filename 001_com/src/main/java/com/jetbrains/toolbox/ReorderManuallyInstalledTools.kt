/*
 * Holds a list of application channels; writeSelf hands base state to SerializableBase.write, then
 * passes the list to output.a at index 0.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import com.jetbrains.toolbox.serialization.ApplicationChannel
import com.jetbrains.toolbox.serialization.ApplicationChannelSerializer

@Gp("reorderManuallyInstalledTools")
@Gq
class ReorderManuallyInstalledTools(
	val tools: List<ApplicationChannel>
) : SerializableBase() {
    companion object {
        @JvmStatic
        fun writeSelf(self: ReorderManuallyInstalledTools, output: Hb, serialDesc: GB) {
            SerializableBase.write(self, output, serialDesc)

			// Base fields are written first, then this class's fields by element index
			output.a(
				serialDesc, 0,
				Hj(ApplicationChannelSerializer as Gj),
				self.tools
			)
        }
    }
}
