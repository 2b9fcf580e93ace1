package com.jetbrains.toolbox

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb

@Gp("saveInstallLocation")
@Gq
class SaveInstallLocation(
	val location: String
) : SerializableBase() {
    companion object {
        @JvmStatic
        fun writeSelf(self: SaveInstallLocation, output: Hb, serialDesc: GB) {
            SerializableBase.write(self, output, serialDesc)

			// Base fields are written first, then this class's fields by element index
            output.a(serialDesc, 0, self.location)
        }
    }
}
