/*
 * Returns the RecordSerializer object as the Gn for InstallationRecord.
 */
package com.jetbrains.toolbox

import b.b.Gn

class SerializerProvider private constructor() {
    fun getSerializer(): Gn<InstallationRecord> {
        return RecordSerializer
    }
}
