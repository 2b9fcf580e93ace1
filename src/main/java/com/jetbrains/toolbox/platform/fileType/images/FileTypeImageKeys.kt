package com.jetbrains.toolbox.platform.fileType.images

/**
 * The key set of the file type icons: a key of this set names a file type (its icon is
 * `file-types/<name>.svg`, see FileTypeImageProvider).
 */
object FileTypeImageKeys
