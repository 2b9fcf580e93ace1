/*
 * Hands out InstallRequestSerializer as InstallRequest's serializer; its private constructor
 * blocks outside instantiation.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer

public class InstallRequestCompanion private constructor() {
    public fun serializer(): KSerializer<InstallRequest> = InstallRequestSerializer
}
