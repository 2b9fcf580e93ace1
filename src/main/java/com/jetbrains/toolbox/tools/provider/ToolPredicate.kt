package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.hidden
import java.net.URI

/**
 * A sealed interface representing conditions for filtering tools.
 * 
 * ToolPredicate uses a hierarchical structure to combine or negate FieldPredicates.
 */
public sealed interface ToolPredicate {
    /**
     * Checks if the given tool satisfies this predicate.
     * 
     * @param tool the tool to check
     * @return true if the tool matches this predicate, false otherwise
     */
    public fun matches(tool: ToolWithVersions): Boolean

    /**
     * Matches any input.
     */
    public object All : ToolPredicate {
        /**
         * Ignores the tool entirely, so every tool passes.
         */
        override fun matches(tool: ToolWithVersions): Boolean = true
    }

    /**
     * Represents a logical AND operation between multiple [FieldPredicate] instances.
     * All predicates in the list must match for this predicate to be satisfied.
     */
    public data class And(val predicates: List<FieldPredicate>) : ToolPredicate {
        init {
            // An empty list would make `all` return true for every tool, so at least one predicate
            // is required.
            require(predicates.isNotEmpty()) { "Predicates list cannot be empty" }
        }

        /**
         * Taking a first argument separately guarantees at least one predicate, so this
         * constructor always passes the check above.
         */
        public constructor(predicate: FieldPredicate, vararg predicates: FieldPredicate) : this(listOf(predicate, *predicates))

        override fun matches(tool: ToolWithVersions): Boolean {
            // Stops at the first predicate that fails, so later ones are not evaluated.
            return predicates.all { it.matches(tool) }
        }
    }

    /**
     * Represents a logical NOT operation applied to an atomic predicate.
     * Used to invert the condition of another predicate.
     *
     * @param predicate the atomic predicate to be inverted
     */
    public data class Not(val predicate: AtomicPredicate) : FieldPredicate {
        override fun matches(tool: ToolWithVersions): Boolean {
            return !predicate.matches(tool)
        }
    }

    /**
     * Predicate that matches all tools that are flagged as hidden.
     */
    public object Hidden : AtomicPredicate {
        override fun matches(tool: ToolWithVersions): Boolean {
            return tool.tool.toolId.hidden
        }
    }

    /**
     * Predicate that matches all tools that are flagged as deprecated.
     */
    public object Deprecated : AtomicPredicate {
        override fun matches(tool: ToolWithVersions): Boolean {
            return tool.tool.deprecated
        }
    }

    /**
     * Predicate that matches all tools that are flagged as free for non commercial use.
     */
    public object FreeForNonCommercial : AtomicPredicate {
        override fun matches(tool: ToolWithVersions): Boolean {
            return tool.tool.freeForNonCommercialUse
        }
    }

    /**
     * Specifies a filter for selecting tools based on their [ToolId].
     * This predicate matches any tool whose ID matches one of the specified IDs.
     *
     * @param types A set of [ToolId] objects to match against. Cannot be empty.
     */
    public data class ByToolId(private val types: Set<ToolId>) : AtomicPredicate {
        /**
         * Shortcut for filtering on a single id.
         */
        public constructor(first: ToolId) : this(setOf(first))

        init {
            // An empty set could never match any tool, so it is rejected when the predicate is
            // built.
            require(types.isNotEmpty()) { "Types set cannot be empty" }
        }

        override fun matches(tool: ToolWithVersions): Boolean {
            return types.contains(tool.tool.toolId)
        }
    }

    /**
     * Specifies a filter for selecting superseding tool information ([ToolId]).
     *
     * @param toolIds a set of superseding IDs, any of which can happen based on the selected tool.
     */
    public data class BySupersedingToolId(private val toolIds: Set<ToolId>) : AtomicPredicate {
        /**
         * Shortcut for a single id (a vararg of the inline ToolId is not allowed).
         */
        public constructor(first: ToolId) : this(setOf(first))

        init {
            require(toolIds.isNotEmpty()) { "Tool ids cannot be empty" }
        }

        override fun matches(tool: ToolWithVersions): Boolean {
            // This checks the ids the tool supersedes, not its own id. A tool that supersedes
            // nothing never matches.
            val supersededIds = tool.tool.supersedes.map { it.toolId }
            return supersededIds.any { it in toolIds }
        }
    }

    /**
     * Specifies a filter for selecting tools based on their sales code.
     * This predicate matches any tool whose sales code matches one of the specified codes.
     *
     * @param salesCodes A set of sales codes to match against. Cannot be empty.
     */
    public data class BySalesCode(private val salesCodes: Set<String>) : AtomicPredicate {
        public constructor(first: String, vararg more: String) : this(setOf(first, *more))

        init {
            require(salesCodes.isNotEmpty()) { "Sales codes set cannot be empty" }
        }

        override fun matches(tool: ToolWithVersions): Boolean {
            // A tool matches if any one of its versions carries a listed sales code. A version
            // without licensing yields a null code, which a set of strings never contains, so it
            // does not match. A tool with no versions never matches.
            return tool.versions.any { ver -> ver.version.licensing?.salesCode in salesCodes }
        }
    }

    /**
     * Specifies a filter for selecting tools based on their product code (IntelliJ).
     * This predicate matches any tool whose product code matches one of the specified codes.
     *
     * @param productCodes A set of product codes to match against. Cannot be empty.
     */
    public data class ByProductCode(private val productCodes: Set<String>) : AtomicPredicate {
        public constructor(first: String, vararg more: String) : this(setOf(first, *more))

        init {
            require(productCodes.isNotEmpty()) { "Product codes cannot be empty" }
        }

        override fun matches(tool: ToolWithVersions): Boolean {
            // A tool without IntelliJ properties has no product code and never matches.
            return tool.tool.intelliJProperties?.productCode?.value in productCodes
        }
    }

    /**
     * Specifies a filter for selecting tools based on their vendor ID.
     * This predicate matches any tool whose vendor ID matches one of the specified IDs.
     *
     * @param vendorIds A set of vendor IDs to match against. Cannot be empty.
     */
    public data class ByVendor(private val vendorIds: Set<String>) : AtomicPredicate {
        public constructor(first: String, vararg more: String) : this(setOf(first, *more))

        init {
            require(vendorIds.isNotEmpty()) { "Vendor ids cannot be empty" }
        }

        override fun matches(tool: ToolWithVersions): Boolean {
            // A tool without a vendor has no vendor id and never matches.
            return tool.tool.vendor?.id in vendorIds
        }
    }

    /**
     * Specifies a filter for selecting tools based on their names.
     * This predicate matches any tool whose name matches one of the specified names.
     *
     * @param names A set of tool names to match against. Cannot be empty.
     */
    public data class ByToolName(private val names: Set<String>) : AtomicPredicate {
        public constructor(first: String, vararg more: String) : this(setOf(first, *more))

        init {
            require(names.isNotEmpty()) { "Names cannot be empty" }
        }

        override fun matches(tool: ToolWithVersions): Boolean {
            return tool.tool.name in names
        }
    }

    /**
     * Specifies a filter for selecting tools based on their supported host names.
     * This predicate matches any tool whose supported host names match with one of the specified hosts.
     *
     * @param hosts A set of host names to match against. Cannot be empty.
     */
    public data class ByHost(private val hosts: Set<String>) : AtomicPredicate {
        public constructor(first: String, vararg more: String) : this(setOf(first, *more))

        init {
            require(hosts.isNotEmpty()) { "Hosts cannot be empty" }
        }

        override fun matches(tool: ToolWithVersions): Boolean {
            // A missing activation counts as an empty host list, so the tool does not match.
            return hosts.any { host -> host in (tool.tool.activation?.hosts ?: emptyList()) }
        }
    }

    /**
     * Specifies a filter for selecting tools based on their supported host names.
     * This predicate matches any tool whose supported host names match the host names from provided URIs.
     *
     * @param uris A set of URIs to extract host names from and match against. Cannot be empty.
     */
    public data class ByUri(private val uris: Set<URI>) : AtomicPredicate {
        public constructor(first: URI, vararg more: URI) : this(setOf(first, *more))

        init {
            require(uris.isNotEmpty()) { "URIs cannot be empty" }
        }

        override fun matches(tool: ToolWithVersions): Boolean {
            val hosts = tool.tool.activation?.hosts
            // A tool with no activation or an empty host list never matches, whatever URIs were
            // given.
            if (hosts.isNullOrEmpty()) return false
            // Only the host part of each URI is compared, exactly and case-sensitively; scheme,
            // port and path are ignored. A URI without a host yields null, which never matches.
            return uris.any { uri -> uri.host in hosts }
        }
    }

    /**
     * A Predicate meant to match any tool within the supersedence chain of the given tools.
     * @param toolIds a set of IDs which any descendant tool within that subtree will have.
     */
    public data class InSupersedenceChain (val toolIds: Set<ToolId>) : AtomicPredicate {
        init {
            require(toolIds.isNotEmpty()) { "toolIds cannot be empty" }
        }

        override fun matches(tool: ToolWithVersions): Boolean {
            //FIXME make me work!
            return false
        }

    }
}
