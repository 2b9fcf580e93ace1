/*
 * Supplies a ready-made indexing client configuration for Path-based files. The class forwards a
 * file system provider, a document provider, a language provider and a list of entity provider
 * factories straight to EmbarkIndexingClientConfig, and each argument defaults to a concrete
 * implementation. The default factory list pairs a chunks factory with a symbol-names factory for
 * each of six languages, then ends with a plain-text chunks factory. Callers can replace any
 * single piece and keep the rest.
 */
package ai.grazie.code.indexing.client.config

import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbFileSystemProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbLanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.EmbarkIndexingClientConfig
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.index.elements.DefaultTextIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.csharp.impl.CSharpIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.csharp.impl.CSharpIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.java.impl.JavaIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.java.impl.JavaIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.javascript.impl.JSIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.javascript.impl.JSIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.kotlin.impl.KotlinIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.kotlin.impl.KotlinIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.php.impl.PhpIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.php.impl.PhpIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.lang.python.impl.PythonIndexableChunksProviderFactory
import ai.grazie.code.indexing.lang.python.impl.PythonIndexableSymbolNamesProviderFactory
import ai.grazie.code.indexing.model.index.IndexableEntity
import java.nio.file.Path

/**
 * Adds no logic of its own and passes every argument on unchanged. Passing a custom factory list
 * replaces the default list entirely rather than extending it. Kotlin evaluates default arguments
 * on each call, so every construction that omits a provider gets a fresh provider instance.
 */
class EmbarkDefaultIndexingClientConfig(
    fileSystemProvider: EmbFileSystemProvider<Path> = EmbFileSystemProviderImpl(),
    documentProvider: EmbDocumentProvider<Path, Path> = EmbDocumentProviderImpl(),
    languageProvider: EmbLanguageProvider<Path> = EmbLanguageProviderImpl(),
    indexableEntityProviderFactories: List<IndexableEntityProviderFactory<*, Path>> =
        defaultIndexableEntityProviderFactories,
) : EmbarkIndexingClientConfig(fileSystemProvider, documentProvider, languageProvider, indexableEntityProviderFactories)

/**
 * This top-level list is built once, so every config that relies on the default shares these same
 * factory instances. Its declared type is a read-only List.
 */
val defaultIndexableEntityProviderFactories: List<IndexableEntityProviderFactory<out IndexableEntity, Path>> =
    listOf(
        KotlinIndexableChunksProviderFactory(),
        KotlinIndexableSymbolNamesProviderFactory(),
        JavaIndexableChunksProviderFactory(),
        JavaIndexableSymbolNamesProviderFactory(),
        PythonIndexableChunksProviderFactory(),
        PythonIndexableSymbolNamesProviderFactory(),
        JSIndexableChunksProviderFactory(),
        JSIndexableSymbolNamesProviderFactory(),
        CSharpIndexableChunksProviderFactory(),
        CSharpIndexableSymbolNamesProviderFactory(),
        PhpIndexableChunksProviderFactory(),
        PhpIndexableSymbolNamesProviderFactory(),
        DefaultTextIndexableChunksProviderFactory()
    )
