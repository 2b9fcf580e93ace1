package com.jetbrains.toolbox.tools.model

import org.jetbrains.annotations.VisibleForTesting

/**
 * Takes a template string, which can contain template variables and replaces them from the given mappings.
 * Tokens referring to a variable without a mapping are left out.
 */
@VisibleForTesting
internal fun String.substitute(mappings: Map<String, String?>): String {
    return buildList {
        val tokens = Tokenizer().apply { feed(this@substitute) }.tokens
        for (token in tokens.toList()) {
            val values = token.map { part ->
                when (part) {
                    is TokenPart.StringLiteral -> part.value
                    is TokenPart.Template -> {
                        // Mapping keys keep the leading dollar, such as "$name"; a null value
                        // counts as unmapped.
                        mappings["$${part.name}"]
                    }
                }
            }
            // One missing part drops the whole token, not just that part; kept tokens are joined
            // by single spaces.
            if (values.all { it != null }) {
                add(values.joinToString(""))
            }
        }
    }.joinToString(" ")
}

/**
 * Helper that creates a TokenPart with correct name, if needed
 */
internal fun TokenPart(s: String): TokenPart =
    if (s[0] == '$') TokenPart.Template(s.substring(1))
    else TokenPart.StringLiteral(s)
