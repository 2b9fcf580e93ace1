/*
 * Serializable pairing of an enterprise setting with an optional required build number, encoded
 * through a custom build-number serializer.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseRequiredPluginSetting(
    val enterpriseSetting: EnterpriseSetting,
    @Serializable(with = BuildNumberSerializer::class) val version: BuildNumber?
)
