/*
 * Maps the Python element and token types of the platform syntax library to the embedding layer's
 * element-type interface, wrapping each one in an EmbSyntaxElementTypeAdapter. Because this is a
 * singleton object, the adapters are created once when it is first used and are then shared by
 * every caller. One such caller is the chunk provider factory, which hands it to the declaration
 * extractor.
 */
package ai.grazie.code.indexing.lang.python.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbPythonElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter

import com.intellij.platform.syntax.SyntaxElementType

import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.com.jetbrains.python.syntax.element.PyTokenTypes

object PythonElementTypeAdapter : EmbPythonElementTypeProvider<SyntaxElementType> {

    private fun createAdapter(type: SyntaxElementType): EmbSyntaxElementType<SyntaxElementType> =
        EmbSyntaxElementTypeAdapter(type)

    override val FUNCTION_DECLARATION = createAdapter(PyElementTypes.FUNCTION_DECLARATION)

    override val CLASS_DECLARATION = createAdapter(PyElementTypes.CLASS_DECLARATION)

    override val STATEMENT_LIST = createAdapter(PyElementTypes.STATEMENT_LIST)

    /**
     * Both the def and class keywords are treated as anchors, matching the function and class
     * declaration types above.
     */
    override val ANCHOR_KEYWORDS = setOf(createAdapter(PyTokenTypes.DEF_KEYWORD), createAdapter(PyTokenTypes.CLASS_KEYWORD))

    override val END_OF_LINE_COMMENT = createAdapter(PyTokenTypes.END_OF_LINE_COMMENT)

    override val COLON = createAdapter(PyTokenTypes.COLON)

    override val LINE_BREAK = createAdapter(PyTokenTypes.LINE_BREAK)

    /**
     * PyTokenTypes.WHITESPACE is a collection of token types, so each entry is wrapped on its own
     * and the results are gathered into a set.
     */
    override val WHITESPACE = PyTokenTypes.WHITESPACE.map { createAdapter(it) }.toSet()

    override val RPAR = createAdapter(PyTokenTypes.RPAR)
}
