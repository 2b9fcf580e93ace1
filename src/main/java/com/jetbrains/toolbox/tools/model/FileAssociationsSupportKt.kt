/*
 * Converts the feed package's file-association type back into the tools-model type, field by
 * field.
 */
@file:JvmName("FileAssociationsSupportKt")

package com.jetbrains.toolbox.tools.model

fun com.jetbrains.toolbox.feed.FileAssociationsSupport.toToolsType(): FileAssociationsSupport = FileAssociationsSupport(
  extensionsWithoutDot,
  nonStandardArgsForFileOpening
)
