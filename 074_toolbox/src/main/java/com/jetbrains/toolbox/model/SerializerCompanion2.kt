/*
 * Gives callers the ErrorReport serializer by returning the FlagPairSerializer object.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer

object SerializerCompanion2 {

    fun serializer(): KSerializer<ErrorReport> {
        return FlagPairSerializer
    }
}
