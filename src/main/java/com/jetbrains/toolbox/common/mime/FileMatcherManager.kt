/*
 * Maps file names to media types through three lookup tables filled by
 * registerMediaTypeFileMatchers. getMediaType checks them in a fixed order and returns null if
 * none matches. Registering the same key again replaces the earlier media type.
 */
package com.jetbrains.toolbox.common.mime

import com.jetbrains.toolbox.platform.mime.MediaType
import okio.Path

object FileMatcherManager {
    private val extensionCache = mutableMapOf<String, MediaType>()
    private val nameCache = mutableMapOf<String, MediaType>()
    private val nameWithoutExtensionCache = mutableMapOf<String, MediaType>()

    init {
        // Registers the default file name matchers; must run after the caches are created.
        initDefaultNameMatchers()
    }

    fun getMediaType(file: Path): MediaType? {
        // For "notes.tar.gz" the keys tried are "gz", then "notes.tar.gz", then "notes.tar". A
        // name with no dot gives an empty extension key and uses the whole name as its name
        // without extension.
        return extensionCache[file.name.substringAfterLast('.', "")]
            ?: nameCache[file.name]
            ?: nameWithoutExtensionCache[file.name.substringBeforeLast('.')]
    }

    internal fun registerMediaTypeFileMatchers(vararg fileNameMatchers: FileNameMatcher, mediaType: MediaType, priority: Int) {
        for (matcher in fileNameMatchers) {
            when (matcher) {
                is FileNameMatcher.Extension -> {
                    extensionCache[matcher.extension] = mediaType
                }

                is FileNameMatcher.Name -> {
                    nameCache[matcher.fileName] = mediaType
                }

                is FileNameMatcher.NameWithoutExtension -> {
                    nameWithoutExtensionCache[matcher.nameWithoutExtension] = mediaType
                }
            }
        }
    }
}
