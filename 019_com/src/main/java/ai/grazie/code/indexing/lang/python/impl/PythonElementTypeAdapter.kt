/*
 * Maps the Python element and token types of the syntax library onto EmbPythonElementTypeProvider,
 * so the Python declaration extractor can compare node types without naming that library. Each
 * property wraps one PyElementTypes or PyTokenTypes constant in an EmbSyntaxElementTypeAdapter,
 * once, when the object is initialized.
 */
package ai.grazie.code.indexing.lang.python.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbPythonElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter
import com.intellij.platform.syntax.SyntaxElementType
import fleet.com.jetbrains.python.syntax.element.PyElementTypes
import fleet.com.jetbrains.python.syntax.element.PyTokenTypes

object PythonElementTypeAdapter : EmbPythonElementTypeProvider<SyntaxElementType> {
    /**
     * Every exposed type goes through this helper, so changing the wrapper here changes all of
     * them.
     */
    private fun createAdapter(type: SyntaxElementType): EmbSyntaxElementType<SyntaxElementType> {
        return EmbSyntaxElementTypeAdapter(type)
    }

    override val FUNCTION_DECLARATION: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(PyElementTypes.FUNCTION_DECLARATION)
    override val CLASS_DECLARATION: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(PyElementTypes.CLASS_DECLARATION)
    override val STATEMENT_LIST: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(PyElementTypes.STATEMENT_LIST)
    override val END_OF_LINE_COMMENT: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(PyTokenTypes.END_OF_LINE_COMMENT)
    override val COLON: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(PyTokenTypes.COLON)
    override val LINE_BREAK: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(PyTokenTypes.LINE_BREAK)
    /**
     * PyTokenTypes.WHITESPACE holds several types; each one is wrapped separately, and toSet drops
     * any wrappers that compare equal.
     */
    override val WHITESPACE: Set<EmbSyntaxElementType<SyntaxElementType>> =
        PyTokenTypes.WHITESPACE.map { createAdapter(it) }.toSet()
}
