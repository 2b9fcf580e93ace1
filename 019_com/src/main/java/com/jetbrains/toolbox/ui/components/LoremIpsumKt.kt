/*
 * Renders placeholder Compose text by cycling through four fixed sentences until the requested
 * sentence count is reached.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import kotlin.math.max

val LoremIpsumSentences = listOf(
    "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.",
    "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.",
    "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur.",
    "Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.",
)

@Composable
fun LoremIpsum(sentenceCount: Int = LoremIpsumSentences.size) {
    // Zero or negative counts become 1, so at least the first sentence always shows.
    val normalizedSentenceCount = max(sentenceCount, 1)
    // For example, 6 requested gives 6 / 4 = 1 full pass plus 6 % 4 = 2 extra, so sentences 1–4
    // are followed by 1–2.
    val completeTextCount = normalizedSentenceCount / LoremIpsumSentences.size
    val extraSentencesCount = normalizedSentenceCount % LoremIpsumSentences.size
    val buffer = ArrayList<String>()
    repeat(completeTextCount) { buffer += LoremIpsumSentences }
    buffer += LoremIpsumSentences.take(extraSentencesCount)
    Text(buffer.joinToString(" "))
}
