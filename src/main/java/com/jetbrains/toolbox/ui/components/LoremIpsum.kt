/*
 * Builds filler text with the requested number of sentences by cycling through four fixed
 * sentences, then shows them as one space-separated Text.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import kotlin.math.max

val LoremIpsumSentences = listOf(
    "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.",
    "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.",
    "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur.",
    "Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum."
)

@Composable
fun LoremIpsum(sentenceCount: Int = LoremIpsumSentences.size) {
    // Zero or negative counts produce one sentence.
    val normalizedSentenceCount = max(sentenceCount, 1)

    // For 6 sentences this gives one full pass of all four sentences plus the first two, six
    // sentences in total.
    val completeTextCount = normalizedSentenceCount / LoremIpsumSentences.size
    val extraSentencesCount = normalizedSentenceCount % LoremIpsumSentences.size

    val sentences = mutableListOf<String>().apply {
        repeat(completeTextCount) {
            addAll(LoremIpsumSentences)
        }
        addAll(LoremIpsumSentences.take(extraSentencesCount))
    }

    Text(text = sentences.joinToString(separator = " "))
}
