// Stand-in for the C# parser's name-role node types: the nodes that hold a declaration's name.
package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.psi.tree.IElementType

open class CsIdRoleNode(debugName: String) : IElementType(debugName)
