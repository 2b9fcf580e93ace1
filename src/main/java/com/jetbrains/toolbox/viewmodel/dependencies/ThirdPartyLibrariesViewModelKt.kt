/*
 * Loads the library list from third-party-libraries.json in the given folder, failing with an
 * IllegalStateException that names the path if it is not a regular file.
 */
@file:JvmName("ThirdPartyLibrariesViewModelKt")

package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

internal fun loadThirdPartyLibraries(licensesDir: Path): List<ThirdPartyLibrary> {
    val file = licensesDir.resolve("third-party-libraries.json")
    check(file.isRegularFile()) { "Third-party libraries file path is invalid: $file" }
    // The default Json rejects unknown keys, so any extra field throws.
    return Json.decodeFromString(ListSerializer(ThirdPartyLibrary.serializer()), file.readText())
}
