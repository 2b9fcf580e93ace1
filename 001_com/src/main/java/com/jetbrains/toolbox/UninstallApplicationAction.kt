/*
 * Serializable request named uninstallApplication that holds an application id and a version
 * string.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("uninstallApplication")
class UninstallApplicationAction(
    val applicationId: String,
    val version: String) : SerializableBase()
