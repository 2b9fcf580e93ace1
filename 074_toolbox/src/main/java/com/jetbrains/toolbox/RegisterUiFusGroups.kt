/*
 * BaseSetting serialized as "registerUiFusGroups", holding one list of group IDs and one list of
 * group names.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable

@Serializable
@SerialName("registerUiFusGroups")
class RegisterUiFusGroups(
    val groupIds: List<String>,
    val groupNames: List<String>,
) : BaseSetting()
