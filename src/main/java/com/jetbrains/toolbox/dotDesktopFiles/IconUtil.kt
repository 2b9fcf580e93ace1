/*
 * Prepares Linux desktop-entry icons. It writes a tool's resolved feed icon into a cache folder,
 * but only when the bytes differ from what is already there. It copies an icon file into a system
 * icon directory chosen by image format and pixel size. It also starts external icon-cache and
 * desktop-database refresh utilities. PNG sizes are read from the file name, with a 512-pixel
 * default when none can be parsed.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.fileExt
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.nio.file.Files

/**
 * Used by copyIconToSystemCache when a PNG file name yields no integer size.
 */
private val fallbackImageSizeInPixels = ImageSizeInPixels(512)


/**
 * Writes the tool's icon into [dotDesktopIconsCachePath], unless the cached file already has the same contents.
 * Returns the icon path, or null if the tool has no resolvable icon.
 */
fun FileSystem.writeIconIfNecessary(
    imageCache: ImageCache,
    dotDesktopIconsCachePath: Path,
    toolInstance: ToolInstance,
    dotDesktopFileName: Path,
): Path? {
    // A tool with no icon, or an icon the image cache cannot resolve, returns null before anything
    // touches the disk.
    val feedIcon = toolInstance.tool.icon?.let { imageCache.resolve(it) } ?: return null

    // The name is the desktop file name plus ".icon", with the resolved image type's extension
    // appended by fileExt.
    val iconPath = dotDesktopIconsCachePath.resolve(feedIcon.type.fileExt.appendTo("${dotDesktopFileName}.icon"))

    val iconFileData = if (exists(iconPath)) {
        read(iconPath) { readByteArray() }
    } else {
        null
    }

    // A missing file (null) and differing bytes both lead to a write; identical bytes skip it, so
    // the file is left untouched.
    if (iconFileData?.contentEquals(feedIcon.bytes) != true) {
        // The directory is created only on the write path, right before the first write needs it.
        createDirectories(dotDesktopIconsCachePath)

        write(iconPath) {
            write(feedIcon.bytes)
        }
    }

    return iconPath
}

fun ShellEnvironment.updateLinuxIconCache(processRunner: ProcessRunner, iconCacheLocation: java.nio.file.Path) {
    if (!Files.exists(iconCacheLocation)) {
        Logger.debug("Icon cache location does not exist. Icon cache update cancelled")
        return
    }

    val uic = findExecutable("gtk-update-icon-cache")

    if (uic == null || !Files.exists(iconCacheLocation)) {
        Logger.error("gtk-update-icon-cache not found, icon cache cancelled")
        return
    }

    // Passes -f to force a rebuild and -t to skip the theme index check.
    processRunner.forkProcessNoWait(uic, listOf("-f", "-t", iconCacheLocation.toString()))
}

/** Run icon cache update utilities */
internal fun updateIconCache(processRunner: ProcessRunner) {
    // Each utility is looked up separately; if one is missing, only a debug message is logged and
    // the other can still run.
    val uic = StandardPaths.findExecutable("update-icon-caches")
    if (uic != null) processRunner.forkProcessNoWait(uic, listOf("-f"))
    else Logger.debug("update-icon-caches not found")

    val udd = StandardPaths.findExecutable("update-desktop-database")
    if (udd != null) processRunner.forkProcessNoWait(udd, listOf(StandardPaths.applicationsLocationFile.toString()))
    else Logger.debug("update-desktop-database not found")
}

fun FileSystem.ensureCacheLocation(cacheLocation: Path) {
    if (!exists(cacheLocation)) {
        createDirectories(cacheLocation)
    }
}

fun FileSystem.copyIconToSystemCache(
    systemCachedDotIconsLocation: SystemCachedDotIconsLocation,
    iconPath: Path,
    targetIconName: String?,
) {
    // Any extension that does not equal a lowercased ImageType name throws ImageFileNotAllowed.
    val imageFormat = ImageType
        .entries
        .firstOrNull { it.name.lowercase() == iconPath.extensionWithoutDot }
        ?: throw ImageFileNotAllowed(iconPath.extensionWithoutDot)

    val cacheLocation =
        when (imageFormat) {
            ImageType.SVG -> systemCachedDotIconsLocation.getScalableIconsLocation()
            ImageType.PNG -> {
                val imageSizeFromImagePathOrNull =
                    iconPath.getImageSizeFromImagePathOrNull()
                imageSizeFromImagePathOrNull?.let {
                    systemCachedDotIconsLocation.getFixedSizeIconsLocation(
                        it.pixels,
                    )
                }
                    ?: systemCachedDotIconsLocation.getFixedSizeIconsLocation(
                        fallbackImageSizeInPixels.pixels,
                    )
            }
        }

    Logger.debug { "Toolbox-Debug: Determined the cache location: $cacheLocation" }

    ensureCacheLocation(cacheLocation)

    Logger.debug { "Toolbox-Debug: Cache location ensured" }

    // A null target keeps the source file's name.
    val targetName = targetIconName ?: iconPath.name

    copy(iconPath, cacheLocation.resolve(targetName))

    // Throws IllegalArgumentException if the copied file is not present afterwards.
    require(exists(cacheLocation.resolve(targetName))) {
        "Icon has not been copied to the system cache ${cacheLocation.resolve(targetName)}"
    }

    Logger.debug { "Toolbox-Debug: Icon has been copied from $iconPath to ${cacheLocation.resolve(targetName)}. Location confirmed" }
}

private fun Path.getImageSizeFromImagePathOrNull(): ImageSizeInPixels? {
    // For "48-icon.png", the text before the last hyphen is "48", giving 48. With no hyphen, the
    // whole stem is used: "128" gives 128, while "icon" fails to parse and yields null.
    val sizeInPixels = nameWithoutExtension.substringBeforeLast("-")

    return try {
        ImageSizeInPixels(sizeInPixels.toInt())
    } catch (e: NumberFormatException) {
        null
    }
}
