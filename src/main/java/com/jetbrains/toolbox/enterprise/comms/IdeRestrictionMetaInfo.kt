/*
 * Service description for IDE restrictions: IdeRestrictionDto requests, Unit responses, sent to a
 * fixed enterprise restriction endpoint.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.builtins.serializer

internal object IdeRestrictionMetaInfo : KotlinServiceMetaInfo<IdeRestrictionDto, Unit>(IdeRestrictionDto.serializer(), Unit.serializer()) {
  override val endpoint: String
    get() = "/enterprise/v1/ide-restriction"
}
