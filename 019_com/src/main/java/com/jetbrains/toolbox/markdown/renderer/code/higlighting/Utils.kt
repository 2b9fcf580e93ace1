/*
 * Turns source code into an AnnotatedString: the engine highlights it on each recomposition, and
 * every token becomes a span coloured by the theme.
 */
package com.jetbrains.toolbox.markdown.renderer.code.higlighting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

import com.jetbrains.toolbox.common.code.LanguageId
import com.jetbrains.toolbox.markdown.renderer.code.higlighting.CodeHighlightingEngine.HighlightedCode

/**
 * Reading this without a provider higher in the composition throws.
 */
val LocalCodeHighlightingEngine = compositionLocalOf<CodeHighlightingEngine> { error("LocalHighlighting not provided") }

@Composable
fun HighlightText(languageId: LanguageId, code: String, engine: CodeHighlightingEngine, theme: Theme): AnnotatedString {
    val highlightingInfo =
        remember { mutableStateOf(HighlightedCode.empty(languageId)) }

    // The previous result, initially an empty one for the language, is passed back so the engine
    // can reuse it.
    highlightingInfo.value = engine.highlight(languageId, code, highlightingInfo.value)

    return with(AnnotatedString.Builder(code)) {
        highlightingInfo.value.tokens.forEach {
            // Token ranges are inclusive but addStyle takes an exclusive end, so range 3..7 is
            // styled with end 8.
            addStyle(SpanStyle(theme.get(it.type)), it.range.first, it.range.last + 1)
        }
        toAnnotatedString()
    }
}
