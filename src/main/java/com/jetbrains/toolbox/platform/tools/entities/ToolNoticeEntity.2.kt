package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.toolbox.platform.tools.entities.ToolNoticeEntity.Restriction

/**
 * True when any notice restricts launch; false when the tool has no notices.
 */
fun ToolInfoEntity.isLaunchRestricted() : Boolean {
  return ToolNoticeEntity.findAllByToolInfo(this).any { it.restrictions.contains(Restriction.Launch) }
}
