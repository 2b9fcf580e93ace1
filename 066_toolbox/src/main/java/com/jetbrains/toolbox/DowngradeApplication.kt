/*
 * Serializable action naming an application by name and path, encoded under
 * "downgradeApplication".
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
@SerialName("downgradeApplication")
class DowngradeApplication(
    val name: String,
    val path: String
) : AbstractAction()
