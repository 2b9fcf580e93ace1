/*
 * Supplies ProfileSerializer wherever a serializer for ProfileWithFlag values is requested.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer

public object ProfileCompanion
{
  public fun serializer(): KSerializer<ProfileWithFlag> = ProfileSerializer
}
