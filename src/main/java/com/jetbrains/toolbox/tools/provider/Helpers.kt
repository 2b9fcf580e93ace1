/*
 * Lenient readers for product-info.json and build.txt that return null and log a warning instead
 * of throwing when a file is absent or malformed.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.tools.model.IntelliJProductInfo
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * ignoreUnknownKeys lets extra JSON fields through without failing the decode.
 */
private val json = Json { ignoreUnknownKeys = true; isLenient = true }
/**
 * The code cannot contain a hyphen, so "IU-231.9011.34" splits at the first hyphen into "IU" and
 * "231.9011.34".
 */
private val buildTxtRegex = """([A-Z][A-Z0-9]*)-(\d[0-9A-Za-z._-]*)""".toRegex()

/**
 * Read the data from product-info.json file
 */
fun readProductInfo(fileSystem: FileSystem, path: Path): IntelliJProductInfo? {
    if (!fileSystem.exists(path)) return null
    return try {
        // Any Exception, including decoding errors, becomes null.
        fileSystem.source(path).buffer().use { source -> json.decodeFromBufferedSource<IntelliJProductInfo>(source) }
    } catch (exception: Exception) {
        Logger.warn(exception, "Unable to parse $path")
        null
    }
}

/**
 * Read the data from build.txt file (a build string like `IU-231.9011.34`)
 */
fun readBuildTxt(fileSystem: FileSystem, path: Path): Pair<IntelliJProductCode, BuildNumber>? {
    if (!fileSystem.exists(path)) return null
    val buildString = try {
        // Trimming drops the trailing newline so matchEntire can succeed.
        fileSystem.source(path).buffer().use { source -> source.readUtf8().trim() }
    } catch (e: IOException) {
        Logger.warn(e, "Unable to read $path")
        return null
    }
    // Content longer than 128 characters is rejected before the regex runs.
    val match = buildString.takeIf { it.length <= 128 }?.let(buildTxtRegex::matchEntire)
    if (match == null) {
        Logger.warn("Ignoring $path: the content is not a build string (${buildString.length} characters)")
        return null
    }
    val (productCode, buildNumber) = match.destructured
    return IntelliJProductCode(productCode) to BuildNumber(buildNumber)
}
