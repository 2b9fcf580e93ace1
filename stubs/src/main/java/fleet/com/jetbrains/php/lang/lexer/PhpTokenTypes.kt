// Stand-in for the PHP lexer's token types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package fleet.com.jetbrains.php.lang.lexer

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

object PhpTokenTypes {
  val C_STYLE_COMMENT: IElementType = IElementType("C_STYLE_COMMENT")
  val IDENTIFIER: IElementType = IElementType("IDENTIFIER")
  val LINE_COMMENT: IElementType = IElementType("LINE_COMMENT")
  val PHP_OPENING_TAG: IElementType = IElementType("PHP_OPENING_TAG")
  val VARIABLE: IElementType = IElementType("VARIABLE")
  val WHITE_SPACE: IElementType = IElementType("WHITE_SPACE")
  val DOC_COMMENT: IElementType = IElementType("DOC_COMMENT")
  val chLBRACE: IElementType = IElementType("chLBRACE")
  val chRBRACE: IElementType = IElementType("chRBRACE")
  val kwABSTRACT: IElementType = IElementType("kwABSTRACT")
  val kwCLASS: IElementType = IElementType("kwCLASS")
  val kwENUM: IElementType = IElementType("kwENUM")
  val kwFINAL: IElementType = IElementType("kwFINAL")
  val kwFUNCTION: IElementType = IElementType("kwFUNCTION")
  val kwINTERFACE: IElementType = IElementType("kwINTERFACE")
  val kwNAMESPACE: IElementType = IElementType("kwNAMESPACE")
  val kwPRIVATE: IElementType = IElementType("kwPRIVATE")
  val kwPROTECTED: IElementType = IElementType("kwPROTECTED")
  val kwPUBLIC: IElementType = IElementType("kwPUBLIC")
  val kwSTATIC: IElementType = IElementType("kwSTATIC")
  val kwTRAIT: IElementType = IElementType("kwTRAIT")
  val opSEMICOLON: IElementType = IElementType("opSEMICOLON")

  val COMMENTS: TokenSet = TokenSet.create(C_STYLE_COMMENT, LINE_COMMENT, DOC_COMMENT)
}
