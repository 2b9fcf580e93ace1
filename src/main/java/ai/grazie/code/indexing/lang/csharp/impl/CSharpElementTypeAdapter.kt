/*
 * Supplies the syntax kinds that C# declaration extraction works with, binding each member of
 * EmbCSharpElementTypeProvider to a concrete node type from CsNode or a token type from
 * CSharpTokenType. Every value is wrapped in EmbSyntaxElementTypeAdapter. As a singleton object,
 * its adapters are created once, when the object is first accessed, and then shared by all users.
 */
package ai.grazie.code.indexing.lang.csharp.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbCSharpElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode

object CSharpElementTypeAdapter: EmbCSharpElementTypeProvider<IElementType> {
    /**
     * Every property below goes through this helper, so changing the adapter class needs an edit
     * in one place only.
     */
    private fun createAdapter(type: IElementType): EmbSyntaxElementType<IElementType> {
        return EmbSyntaxElementTypeAdapter(type)
    }

    override val DELEGATE_DECLARATION = createAdapter(CsNode.DELEGATE_DECLARATION)
    override val CLASS_DECLARATION = createAdapter(CsNode.CLASS_DECLARATION)
    override val ENUM_DECLARATION = createAdapter(CsNode.ENUM_DECLARATION)
    override val METHOD_DECLARATION = createAdapter(CsNode.METHOD_DECLARATION)
    override val NAMESPACE_BLOCK_DECLARATION = createAdapter(CsNode.NAMESPACE_BLOCK_DECLARATION)

    override val BLOCK_LIST = createAdapter(CsNode.BLOCK_LIST)

    override val END_OF_LINE_COMMENT = createAdapter(CSharpTokenType.END_OF_LINE_COMMENT)
    override val C_STYLE_COMMENT = createAdapter(CSharpTokenType.C_STYLE_COMMENT)
    override val ATTRIBUTE_DECLARATION = createAdapter(CsNode.ATTRIBUTE_DECLARATION)
    override val VARIABLE_DEFINITION_STATEMENT = createAdapter(CsNode.VARIABLE_DEFINITION_STATEMENT)

    override val LBRACE = createAdapter(CSharpTokenType.LBRACE)
    override val RBRACE = createAdapter(CSharpTokenType.RBRACE)
    override val SEMICOLON = createAdapter(CSharpTokenType.SEMICOLON)

    /**
     * The whitespace token set is flattened: each element type in its types array becomes its own
     * adapter, and the adapters are collected into a set.
     */
    override val WHITESPACES = CSharpTokenType.WHITESPACES.types.map { createAdapter(it) }.toSet()
    override val MODIFIER_PREFIXES = setOf(
        createAdapter(CSharpTokenType.PUBLIC_KEYWORD),
        createAdapter(CSharpTokenType.PRIVATE_KEYWORD),
        createAdapter(CSharpTokenType.PROTECTED_KEYWORD),
        createAdapter(CSharpTokenType.INTERNAL_KEYWORD),
        createAdapter(CSharpTokenType.STATIC_KEYWORD),
        createAdapter(CSharpTokenType.ABSTRACT_KEYWORD),
        createAdapter(CSharpTokenType.VIRTUAL_KEYWORD),
        createAdapter(CSharpTokenType.OVERRIDE_KEYWORD),
        createAdapter(CSharpTokenType.ASYNC_KEYWORD),
        createAdapter(CSharpTokenType.EXTERN_KEYWORD),
    )
    /**
     * Must stay below MODIFIER_PREFIXES, because object properties initialize in declaration
     * order; read any earlier, that set would still be null when union runs. The result holds the
     * enum and namespace keyword adapters plus the ten modifier adapters.
     */
    override val ANCHOR_KEYWORDS = setOf(
        createAdapter(CSharpTokenType.ENUM_KEYWORD),
        createAdapter(CSharpTokenType.NAMESPACE_KEYWORD)
    ).union(MODIFIER_PREFIXES)
}
