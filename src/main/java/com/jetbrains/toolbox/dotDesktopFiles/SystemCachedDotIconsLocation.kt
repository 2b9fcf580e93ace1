package com.jetbrains.toolbox.dotDesktopFiles

import okio.Path

/**
 * The side length of a square icon, in pixels.
 */
@JvmInline
value class ImageSizeInPixels(val pixels: Int)

/**
 * An icon theme directory (such as `~/.local/share/icons/hicolor`) into which the launcher icons of
 * the dot-desktop files are copied: scalable icons under `scalable/apps`, fixed-size ones under
 * `<N>x<N>/apps`.
 */
class SystemCachedDotIconsLocation(private val themeDirectory: Path) {
  fun getScalableIconsLocation(): Path = themeDirectory.resolve("scalable").resolve("apps")

  fun getFixedSizeIconsLocation(pixels: Int): Path = themeDirectory.resolve("${pixels}x$pixels").resolve("apps")
}

/**
 * An icon file whose extension is no image type the icon cache accepts.
 */
class ImageFileNotAllowed(extension: String?) : IllegalArgumentException("Icon file type not allowed: '$extension'")
