/*
 * Hands out FlagHolderSerializer as the serializer for FlagHolder values.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj

object FlagHolderCompanion {

    fun serializer():Gj<FlagHolder>{
        return FlagHolderSerializer
    }

}
