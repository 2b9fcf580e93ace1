/*
 * Returns the single ProgressInfoSerializer object as the LicenseInfo serializer; only the
 * marker-taking constructor is public.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import kotlin.jvm.internal.DefaultConstructorMarker

class SerializerProvider3 private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<LicenseInfo> {
        return ProgressInfoSerializer
    }
}
