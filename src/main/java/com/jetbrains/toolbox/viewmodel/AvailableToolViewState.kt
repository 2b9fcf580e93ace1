/*
 * Holds the bold heading that opens the supported-languages section of a tool description, written
 * out in twelve languages.
 */
package com.jetbrains.toolbox.viewmodel

/**
 * A custom getter with no backing field, so each read builds a new list; entries must match the
 * heading markup exactly, including the `<b>` tags.
 */
private val supportedLanguagesPrefixes
    get() = listOf(
        "<b>Unterstützte Sprachen und Technologien</b>", // German
        "<b>Lenguajes y tecnologías compatibles</b>", // Spanish
        "<b>Langages et technologies pris en charge</b>", // French
        "<b>サポート対象の言語とテクノロジー</b>", // Japanese
        "<b>지원되는 언어 및 기술</b>", // Korean
        "<b>Поддерживаемые языки и технологии</b>", // Russian
        "<b>支持的语言和技术</b>", // Chinese
        "<b>Linguagens e tecnologias suportadas</b>", // Portuguese (Brazilian)
        "<b>Supported languages and technologies</b>", // English
        "<b>Linguaggi e tecnologie supportati</b>", // Italian
        "<b>Падтрымліваюцца наступныя мовы праграмавання і тэхналогіі</b>", // Belarusian
        "<b>Мови і технології, що підтримуються</b>", // Ukrainian
    )
