/*
 * Carries two lists of group ids, groupIds and extraGroupIds, in a message serialized under the
 * name registerUiFusGroups.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("registerUiFusGroups")
class UiFusGroupsRegistration(val groupIds: MutableList<String>
                                   , val extraGroupIds: MutableList<String>) : BaseMessage()
