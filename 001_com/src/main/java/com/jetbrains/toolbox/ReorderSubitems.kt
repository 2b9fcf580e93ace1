/*
 * Holds an item id, a parent id and a list of ids; writeSelf hands base state to
 * SerializableBase.write, then passes these at indices 0, 1 and 2.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Il

@Gp("reorderSubitems")
@Gq
class ReorderSubitems(
	val itemId: String,
	val parentId: String,
	val order: List<String>
) : SerializableBase() {
    companion object {
        @JvmStatic
        fun writeSelf(self: ReorderSubitems, output: Hb, serialDesc: GB) {
            SerializableBase.write(self, output, serialDesc)

			// Base fields are written first, then this class's fields by element index
            output.a(serialDesc, 0, self.itemId)
            output.a(serialDesc, 1, self.parentId)
            // The list goes through Hj wrapping Il.b, unlike the two String fields, which use the
            // three-argument overload.
            output.a(serialDesc, 2, Hj(Il.b as Gj), self.order)
        }
    }
}
