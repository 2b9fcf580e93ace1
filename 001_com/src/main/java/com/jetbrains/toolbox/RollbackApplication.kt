package com.jetbrains.toolbox

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb

@Gp("rollbackApplication")
@Gq
class RollbackApplication(
	val toolId: String,
	val version: String
) : SerializableBase() {
    companion object {
        @JvmStatic
        fun writeSelf(self: RollbackApplication, output: Hb, serialDesc: GB) {
            SerializableBase.write(self, output, serialDesc)

			// Base fields are written first, then this class's fields by element index
            output.a(serialDesc, 0, self.toolId)
            output.a(serialDesc, 1, self.version)
        }
    }
}
