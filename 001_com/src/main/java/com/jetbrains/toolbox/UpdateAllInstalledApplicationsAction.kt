/*
 * Fieldless request serialized as updateAllInstalledApplications; as an object, it has one shared
 * instance.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("updateAllInstalledApplications")
object UpdateAllInstalledApplicationsAction
    : SerializableBase()
