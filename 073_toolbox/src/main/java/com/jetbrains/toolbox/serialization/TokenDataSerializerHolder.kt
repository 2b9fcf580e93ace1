/*
 * Exposes the shared TokenDataSerializer object as a KSerializer for TokenData.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer

class TokenDataSerializerHolder {
    fun getSerializer(): KSerializer<TokenData> {
        return TokenDataSerializer
    }
}
