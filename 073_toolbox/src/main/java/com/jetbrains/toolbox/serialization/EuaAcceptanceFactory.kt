/*
 * Returns the single EuaAcceptanceSerializer object. Only this module can construct the factory,
 * as EuaAcceptance.factory does.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer

class EuaAcceptanceFactory internal constructor() {
    /**
     *  Returns the serializer of EuaAcceptance.
     */
    fun serializer(): KSerializer<EuaAcceptance> {
        return EuaAcceptanceSerializer
    }
}
