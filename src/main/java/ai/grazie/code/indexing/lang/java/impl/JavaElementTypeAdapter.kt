/*
 * Maps the Java syntax element and token types of the IntelliJ syntax library onto the
 * EmbJavaElementTypeProvider contract. Through it, language-neutral extraction code can recognise
 * Java methods, classes, blocks, braces, comments, semicolons and modifiers. Because this is a
 * singleton object, each property is built once when the object is initialised, and every user
 * shares the same adapter instances.
 */
package ai.grazie.code.indexing.lang.java.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbJavaElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter
import com.intellij.java.syntax.element.JavaDocSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxElementType
import com.intellij.java.syntax.element.JavaSyntaxTokenType
import com.intellij.platform.syntax.SyntaxElementType

object JavaElementTypeAdapter : EmbJavaElementTypeProvider<SyntaxElementType> {
    /**
     * The cast only fixes the static type of the wrapped value to
     * EmbSyntaxElementType<SyntaxElementType>. The suppression covers that unchecked generic cast.
     */
    @Suppress("UNCHECKED_CAST")
    private fun createAdapter(type: SyntaxElementType): EmbSyntaxElementType<SyntaxElementType> =
        EmbSyntaxElementTypeAdapter(type) as EmbSyntaxElementType<SyntaxElementType>

    override val METHOD: EmbSyntaxElementType<SyntaxElementType> = createAdapter(JavaSyntaxElementType.METHOD)
    override val CLASS: EmbSyntaxElementType<SyntaxElementType> = createAdapter(JavaSyntaxElementType.CLASS)
    override val ANNOTATION_METHOD: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(JavaSyntaxElementType.ANNOTATION_METHOD)
    /**
     * The set holds the class keyword token and the modifier list element. The modifier list
     * adapter here is created apart from the MODIFIER_LIST property below.
     */
    override val ANCHOR_KEYWORDS: Set<EmbSyntaxElementType<SyntaxElementType>> = setOf(
        createAdapter(JavaSyntaxTokenType.CLASS_KEYWORD),
        createAdapter(JavaSyntaxElementType.MODIFIER_LIST)
    )
    override val BLOCK_STATEMENT: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(JavaSyntaxElementType.BLOCK_STATEMENT)
    override val CODE_BLOCK: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(JavaSyntaxElementType.CODE_BLOCK)
    override val PACKAGE_STATEMENT: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(JavaSyntaxElementType.PACKAGE_STATEMENT)
    override val LBRACE: EmbSyntaxElementType<SyntaxElementType> = createAdapter(JavaSyntaxTokenType.LBRACE)
    override val DOC_COMMENT: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(JavaDocSyntaxElementType.DOC_COMMENT)
    override val END_OF_LINE_COMMENT: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(JavaSyntaxTokenType.END_OF_LINE_COMMENT)
    override val RBRACE: EmbSyntaxElementType<SyntaxElementType> = createAdapter(JavaSyntaxTokenType.RBRACE)
    override val SEMICOLON: EmbSyntaxElementType<SyntaxElementType> = createAdapter(JavaSyntaxTokenType.SEMICOLON)
    override val MODIFIER_LIST: EmbSyntaxElementType<SyntaxElementType> =
        createAdapter(JavaSyntaxElementType.MODIFIER_LIST)
}
