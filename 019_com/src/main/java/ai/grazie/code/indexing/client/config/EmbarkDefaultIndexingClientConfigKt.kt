/*
 * Defines the default list of indexable-element provider factories. `JvmName` fixes the name of
 * the generated Java facade class that holds this list.
 */
@file:JvmName("EmbarkDefaultIndexingClientConfigKt")

package ai.grazie.code.indexing.client.config

import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory
import ai.grazie.code.indexing.index.elements.DefaultTextIndexableElementProviderFactory
import ai.grazie.code.indexing.lang.csharp.impl.CSharpIndexableElementProviderFactory
import ai.grazie.code.indexing.lang.java.impl.JavaIndexableElementProviderFactory
import ai.grazie.code.indexing.lang.javascript.impl.JSIndexableElementProviderFactory
import ai.grazie.code.indexing.lang.kotlin.impl.KotlinIndexableElementProviderFactory
import ai.grazie.code.indexing.lang.python.impl.PythonIndexableElementProviderFactory

/**
 * This is a top-level `val`, so it is created once when the facade class initialises, and every
 * default config then shares these factory instances. The order is kept as written: five
 * language-specific factories, then the default text factory last.
 */
internal val defaultIndexableElementFactories: List<IndexableElementProviderFactory> = listOf(
    KotlinIndexableElementProviderFactory(),
    JavaIndexableElementProviderFactory(),
    PythonIndexableElementProviderFactory(),
    JSIndexableElementProviderFactory(),
    CSharpIndexableElementProviderFactory(),
    DefaultTextIndexableElementProviderFactory()
)
