/*
 * Shortcuts on InstalledToolEntity for looking up ChildToolEntity records by parent or by tool.
 */
@file:JvmName("ChildToolEntityKt")

package com.jetbrains.toolbox.platform.tools.entities

fun InstalledToolEntity.childTools(): Collection<ChildToolEntity> =
    ChildToolEntity.findAllByParent(this)

fun InstalledToolEntity.isChildTool(): Boolean =
    ChildToolEntity.findByTool(this) != null
