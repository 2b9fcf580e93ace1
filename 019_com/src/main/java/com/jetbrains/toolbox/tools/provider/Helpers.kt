/*
 * Reads an installed tool's metadata from disk: a JSON product-info file decoded into
 * IntelliJProductInfo, and a build.txt split into a product code and a build number; both readers
 * return null when the file is absent.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.IntelliJProductInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Unknown keys are ignored, so extra fields in product-info.json do not fail decoding.
 */
private val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

fun readProductInfo(fileSystem: FileSystem, path: Path): IntelliJProductInfo? {
    if (!fileSystem.exists(path)) {
        return null
    }
    return try {
        fileSystem.read(path) {
            json.decodeFromBufferedSource<IntelliJProductInfo>(this)
        }
    } catch (e: Exception) {
        Logger.warn(e, "Unable to parse $path")
        null
    }
}

fun readBuildTxt(fileSystem: FileSystem, path: Path): Pair<IntelliJProductCode, BuildNumber>? {
    if (!fileSystem.exists(path)) {
        return null
    }

    // Expected content: "<product code>-<build number>"
    val text = fileSystem.read(path) { readUtf8() }
    // With limit = 2 only the first dash splits, so "IC-241.1-x" gives "IC" and "241.1-x"; text
    // without a dash gives one chunk and null.
    val chunks = text.split("-", limit = 2)
    if (chunks.size == 2) {
        return IntelliJProductCode(chunks[0]) to BuildNumber(chunks[1])
    }

    return null
}
