// Stand-in for the PHP parser definition: this build has no PHP grammar, so its parser says so.
package fleet.com.jetbrains.php.lang.parser

import fleet.com.intellij.lang.LightPsiParser
import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.PsiParser
import fleet.com.intellij.lang.noParser
import fleet.com.intellij.psi.tree.IElementType

class PhpParserDefinition {
  /** The PHP parser; [project] is unused (callers pass null). */
  fun createParser(project: Any?): PsiParser = object : LightPsiParser {
    override fun parseLight(root: IElementType, builder: PsiBuilder) = noParser("PHP")
  }
}
