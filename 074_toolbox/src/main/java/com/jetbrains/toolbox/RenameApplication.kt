/*
 * BaseSetting serialized as "renameApplication", carrying an application ID together with its old
 * and new names.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("renameApplication")
class RenameApplication(
    val applicationId: String,
    val oldName: String,
    val newName: String,
) : BaseSetting()
