/*
 * Exposes the shared ProfileSerializer object as a KSerializer for Profile.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer

class ProfileSerializerHolder {
    fun getSerializer(): KSerializer<Profile> {
        return ProfileSerializer
    }
}
