/*
 * Builds the language-model prompt templates for summarizing a code repository at several levels,
 * and for picking one file for a query. Each Prompt pairs a getTextPrompt lambda, run with its
 * input object as receiver to fill a text template, with an optional outputParser that trims the
 * reply text and strips the tags the template asked for. FirstPass prompts summarize chunks and
 * files from their code, then summarize directories, clusters and directory trees from summaries
 * already produced. Those summaries are carried in FileNode, DirectoryForSummarizing and
 * DirectoryForNextSummarizing. SecondPass prompts rewrite a chunk's or node's text using its
 * parent FileNode's summary, so the parent must be summarized first.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.provider.Prompt
import ai.grazie.code.indexing.types.IndexableChunk

/**
 * Holds both the input types the templates read and the Prompt instances themselves. Most prompts
 * are private here, so only summarizeFile, summarizeDirectory2 and the SecondPass prompts are
 * reachable from outside.
 */
object RaptorPrompts {

    /**
     * Input for summarizeFile. presummarizedChunks defaults to true, which makes the prompt say
     * the file was too big and that content holds summaries of its parts. Callers passing raw
     * source must set it to false.
     */
    class FileForSummary(
        val filename: String,
        val content: String,
        val presummarizedChunks: Boolean = true,
    )

    /**
     * Input for summarizeDirectory. files holds already-formatted summary strings that are joined
     * one per line, while subdirectories contributes only each FileNode's summary. At least one of
     * the two must be non-empty, or the template's require throws IllegalArgumentException.
     */
    data class DirectoryForSummarizing(
        val directory: String,
        val subdirectories: List<FileNode>?,
        val files: List<String>?
    )

    /**
     * Prompts that work from raw content (chunks, files) or from summaries one level down
     * (directory listings, clusters, trees).
     */
    object FirstPass {

        /**
         * Unlike commonInstructions, this string is not trimIndent-ed, so its continuation lines
         * keep their leading spaces. It also adds the role sentence at the start.
         */
        private val systemPrompt = """You are a professional senior software developer. Your task is to onboard and explain code to new developers, not familiar with your project codebase.
            You must not express your opinion about quality of the code.
            Do not make assumptions when it's not clear about purpose of the code from the input.
            If the file is empty or doesn't provide any information, you MUST ignore it and focus on other sources instead. Just return nothing.
            If there's something highly unusual and important please mention it. 
            Do not use text structure formatting."""

        /**
         * The leading newline is dropped by trimIndent, which removes a blank first line. The text
         * is spliced at the top of the directory, cluster and tree prompts.
         */
        private val commonInstructions = """
You must not express your opinion about quality of the code.
Do not make assumptions when it's not clear about purpose of the code from the input.
If the file is empty or doesn't provide any information, you MUST ignore it and focus on other sources instead. Just return nothing.
If there's something highly unusual and important please mention it. 
Do not use text structure formatting.""".trimIndent()

        /**
         * The parser runs trim before removePrefix, so surrounding whitespace does not block the
         * tag match. For example, "  <summary>\nX\n</summary> " becomes
         * "<summary>\nX\n</summary>", then "\nX\n</summary>", then "\nX\n", then "X". removeSuffix
         * only matches at the very end, so any text after the closing tag leaves that tag in the
         * result.
         */
        val summarizeFile = Prompt<FileForSummary>(
            outputParser = {
                trim()
                    .removePrefix("<summary>")
                    .removeSuffix("</summary>")
                    .trim()
            },
            getTextPrompt = { """
You are tasked with summarizing a file containing source code. This summary will contribute to building a knowledge base about a repository. Here's what you need to do:

First, I will provide you with the file path:
<file_path>
${filename}
</file_path>

${if (presummarizedChunks) {
    "File is too big, here are pre-summarized parts of the file:"
} else {
    "Next, here is the content of the code file:"
}}

<file_content>
${content}
</file_content>

To summarize this code file, please follow these steps:

1. Identify the primary purpose or functionality of the code.
2. Note the programming language used.
3. Highlight any important algorithms, data structures, or design patterns used.
4. Mention any external libraries or dependencies that are crucial to the code's functionality.
5. Identify any notable comments or documentation within the code.

Your summary should be concise yet informative, providing a clear overview of the code file's contents and purpose. Aim for a length of 3-5 sentences, unless the complexity of the code requires a slightly longer explanation.

Please provide your summary in the following format:

<summary>
[single line header of summary of the code file's purpose]

Language: [programming language]
Purpose: [brief description of the code's main functionality]
Key Components: [list of main functions, classes, or modules]
Notable Features: [important algorithms, patterns, or dependencies]
Glossary: [list of important terms and their definitions]
</summary>

Remember, the goal is to create a clear and concise summary that will contribute to an overall understanding of the repository. 
Focus on the most important aspects of the code file.
            """.trimIndent()
            }
        )

        /**
         * When files is null, the require guarantees that subdirectories is non-empty, which is
         * why the !! in the fallback branch cannot throw. For example, files = null with two nodes
         * yields the header followed by their two summaries on separate lines.
         */
        private val summarizeDirectory = Prompt<DirectoryForSummarizing>(
            getTextPrompt = {
                val subdirectories = this.subdirectories
                val files = this.files
                require(!files.isNullOrEmpty() || !subdirectories.isNullOrEmpty()) {
                    "Cannot summarize with both files and subdirectories are empty"
                }
                // A non-null file list is used even when empty; subdirectories are the fallback
                val subAndFiles = if (files != null) {
                    "Here are all pre-summarized files from this directory:\n${files.joinToString("\n") { it }}"
                } else {
                    "Here are summarized subdirectories:\n${subdirectories!!.joinToString("\n") { it.summary }}"
                }
                """
${commonInstructions}
You are explaining the project looking into directories.
Summarize the following directory ${directory} in one or a few sentences.
${subAndFiles}
            """.trimIndent()
            }
        )

        /**
         * Takes pre-joined strings rather than lists, and the require tests isNullOrBlank, so a
         * string of only spaces counts as empty. A blank directory is shown as "root", and a null
         * subdirectories string is shown as the word "empty" inside the tags. A null files value
         * drops the header and both files tags, while a blank but non-null value keeps them around
         * empty content. No outputParser is given here, so the summary tags and the dash list
         * requested by the prompt are not stripped here.
         */
        val summarizeDirectory2 = Prompt<DirectoryForNextSummarizing>(
            getTextPrompt = {
                require(!this.subdirectories.isNullOrBlank() || !this.files.isNullOrBlank()) {
                    "Cannot summarize with both subdirectories and files are empty"
                }
                val directoryName = directory.ifBlank { "root" }
                val subdirectories = this.subdirectories ?: "empty"
                val filesHeader = if (files != null) "Below are the summarized files in this directory:" else ""
                val filesOpenTag = if (files != null) "<files_summaries>" else ""
                val files2 = files ?: ""
                """
You are tasked with creating an overall summary of a repository directory based on individual summaries of its subdirectories. The repository you will be summarizing is named:

<directory>
${directoryName}
</directory>

Below are the summaries of each subdirectory in this directory:

<directory_summaries>
$subdirectories
</directory_summaries>

$filesHeader
$filesOpenTag
$files2
${if (files != null) {
    "</files_summaries>"
} else ""}

To create an overall summary of the repository, follow these steps:

1. Carefully read and analyze all the directory summaries provided.

2. Identify common themes, technologies, or purposes that appear across multiple directories.

3. Note any unique or standout features of specific directories that contribute significantly to the overall project.

4. Consider the structure and organization of the repository based on the directory names and their contents.

5. Synthesize this information to create a comprehensive summary of the entire repository.

Your summary should:
- Provide an overview of the main purpose or function of the repository
- Highlight the key technologies, frameworks, or languages used
- Describe the overall structure and organization of the project
- Mention any significant features or components
- Be concise yet informative, aiming for 3-5 sentences

Write your final summary inside <summary> tags. After the summary, list 3-5 key points about the repository, with each point on a new line starting with a dash (-).

Remember to focus on creating a high-level overview that gives a clear understanding of the repository as a whole, based on the information provided in the directory summaries.                
        """.trimIndent()
            }
        )

        /**
         * Each node becomes one line, "Directory: <path>, summary: <summary>" or "File: ...", in
         * list order. An empty list leaves only the instructions.
         */
        private val summarizeCluster = Prompt<Cluster>(
            getTextPrompt = {
"""
                $commonInstructions 
                You are explaining the group of directories and files that contains similar code, in a few sentences.
                Find something common from these files and directories.
                ${nodes.joinToString("\n") { "${(if (it.isDirectory) "Directory" else "File")}: ${it.path}, summary: ${it.summary}" }}
        """.trimIndent()}
        )

        /**
         * Inserts the tree text verbatim after the instructions and reads only the tree field of
         * DirectoryTree.
         */
        private val summarizeDirectoryTree = Prompt<DirectoryTree>(
            getTextPrompt = {
                """
                $commonInstructions 
                
                Summarize the following directory tree in a few sentences. Avoid filenames, focus on what's this about, goals and details of implementation. Be direct.
                ${tree}
        """.trimIndent()}
        )

        /**
         * The path is read from the chunk's id.sourcePosition.relativePath. The requested format
         * is the same as summarizeFile's without the Language line, and the parser strips summary
         * tags the same way.
         */
        private val summarizeChunk = Prompt<IndexableChunk>(
            getTextPrompt = { """
You are tasked with summarizing a file containing source code. This summary will contribute to building a knowledge base about a repository. Here's what you need to do:
First, I will provide you with the file path:
<file_path>
${id.sourcePosition.relativePath}
</file_path>

Second, here is the content of code snippet from this file: 
<code_snippet>
${content}
</code_snippet>

To summarize this code file, please follow these steps:

1. Identify the primary purpose or functionality of the code.
2. Highlight any important algorithms, data structures, or design patterns used.
3. Mention any external libraries or dependencies that are crucial to the code's functionality.
4. Identify any notable comments or documentation within the code.

Your summary should be concise yet informative, providing a clear overview of the code file's contents and purpose. Aim for a length of 3-5 sentences, unless the complexity of the code requires a slightly longer explanation.

Please provide your summary in the following format:

<summary>
[single line header of summary of the code file's purpose]

Purpose: [brief description of the code's main functionality]
Key Components: [list of main functions, classes, or modules]
Notable Features: [important algorithms, patterns, or dependencies]
Glossary: [list of important terms and their definitions]
</summary>

Remember, the goal is to create a clear and concise summary that will contribute to an overall understanding of the repository. 
Focus on the most important aspects of the code file.
        """.trimIndent() },
            outputParser = { trim().removePrefix("<summary>").removeSuffix("</summary>").trim()
            }
        )

    }

    /**
     * String form of a directory's input for summarizeDirectory2. Null and blank differ for files:
     * null removes the whole files section from the prompt.
     */
    data class DirectoryForNextSummarizing(
        val directory: String,
        val subdirectories: String?,
        val files: String?
    )

    /**
     * Used by summarizeDirectoryTree and, through DirectoryTreeWithQuery, by
     * narrowDownFileFromTree. Both read only tree.
     */
    data class DirectoryTree(val directory: String, val tree: String)

    /**
     * summarizeCluster renders each node as one line in list order.
     */
    data class Cluster(val nodes: List<FileNode>)

    /**
     * parent links a node upward. resummarizeFileOrDirectory dereferences it with !!, so a node
     * without a parent passed there throws NullPointerException. isDirectory selects the
     * "Directory" or "File" label in the cluster prompt.
     */
    data class FileNode(val path: String, val summary: String, val isDirectory: Boolean, val parent: FileNode?)

    /**
     * Prompts that combine a chunk's or node's own text with the summary of its parent FileNode.
     */
    object SecondPass {

        /**
         * Asks for one sentence, using the chunk's path and content plus parent.summary as
         * context. With no outputParser set, the reply is not trimmed or stripped here.
         */
        val resummarizeChunk = Prompt<ChunkForResummarizing>(
            getTextPrompt = { """
            
            Please write summarized description in one sentence of code snippet located in ${chunk.id.sourcePosition.relativePath}, mentioning all important things. 
            
            Here is the content of the code snippet:
            <source>
            ${chunk.content}
            </source>
            
            Here is the description of file ${parent.path} where this chunk is located:
            <description>
            ${parent.summary}
            </description>
            
        """.trimIndent() }
        )

        /**
         * Reads summary from the node itself and from its parent, which must be non-null. The
         * parser strips the new_summary tags with the same trim-first order as summarizeFile, so
         * the indented tags in the reply still match after the outer trim.
         */
        val resummarizeFileOrDirectory = Prompt<FileNode>(
            getTextPrompt = { """
Your task is to create a comprehensive summary of a code directory by combining and analyzing information from two sources: a summary of the parent directory and a summary of the current directory. Follow these steps carefully:

1. First, you will be provided with a summary of the parent directory:
<parent_directory_summary>
${parent!!.summary}
</parent_directory_summary>

2. Next, you will be given a summary of the current directory:
<current_directory_summary>
${summary}
</current_directory_summary>

3. Analyze both summaries, paying attention to the following:
   - The overall structure and purpose of the code
   - Key components, classes, or functions mentioned
   - Any relationships or dependencies between the parent and current directory
   - Important features or functionalities described
   - Any notable patterns, algorithms, or design principles

4. Create a new, comprehensive summary that:
   - Combines relevant information from both the parent and current directory summaries
   - Provides a clear overview of the directory's purpose and contents
   - Highlights the most important aspects of the code
   - Explains how the current directory fits into the broader context of the parent directory
   - Removes any redundant information
   - Resolves any contradictions between the two summaries, if present

5. Present your new summary in the following format:
   <new_summary>
     [single line header of summary of directory purpose]

     Purpose: [brief description of the code's main functionality]
     Key Components: [list of main functions, classes, or modules]
     Notable Features: [important algorithms, patterns, or dependencies]
     Glossary: [list of important terms and their definitions]
   </new_summary>

   Ensure that your new summary is concise yet informative, providing a clear understanding of the code directory's structure and purpose.

Remember to focus on creating a cohesive and logical summary that accurately represents the code directory based on the information provided in both input summaries.
        """.trimIndent() },
            outputParser = { trim().removePrefix("<new_summary>").removeSuffix("</new_summary>").trim() }
        )

    }

    /**
     * Pairs a chunk with the FileNode of the file that holds it; resummarizeChunk uses that node's
     * path and summary.
     */
    data class ChunkForResummarizing(
        val chunk: IndexableChunk,
        val parent: FileNode,
    )

    /**
     * Input for narrowDownFileFromTree: the tree text to search and the query text, which are
     * inserted verbatim in separate tags.
     */
    class DirectoryTreeWithQuery(
        val tree: DirectoryTree,
        val query: String,
    )


    /**
     * The parser uses substringBefore instead of removeSuffix, so anything after the closing tag
     * is dropped. For example, "<most_relevant_file>\nsrc/A.kt\n</most_relevant_file>\nreason"
     * yields "src/A.kt". If the closing tag is absent, the whole remaining text is kept. If the
     * reply starts with other text, removePrefix does not match and the opening tag stays in the
     * result.
     */
    private val narrowDownFileFromTree = Prompt<DirectoryTreeWithQuery>(
        outputParser = { trim()
            .removePrefix("<most_relevant_file>")
            .substringBefore("</most_relevant_file>")
            .trim() },
        getTextPrompt = { """
You are an AI assistant tasked with finding the most relevant file to query in a directory tree. This task is crucial for efficiently navigating and searching through a repository's structure. You will be provided with a directory tree structure and a search query. Your goal is to analyze the tree and determine which file is most likely to contain the information related to the query.

First, examine the following directory tree structure:

<directory_tree>
${tree.tree}
</directory_tree>

Now, consider the following search query:

<query>
${query}
</query>

To find the most relevant file, follow these steps:

1. Analyze the directory tree structure, paying attention to:
   - Directory names
   - File names
   - Parsed file contents (classes, functions)

2. Look for keywords or concepts in the query that match or relate to:
   - Directory names
   - File names
   - Class names
   - Function names

3. Evaluate the relevance of each file based on:
   - How closely the file name matches the query
   - How relevant the directory name is to the query
   - The presence of related classes or functions within the file
   - The depth of the file in the directory structure (files closer to the root may be more general and thus more relevant for broad queries)

4. If multiple files seem relevant, prioritize:
   - Files with names that directly match query terms
   - Files in directories that match query concepts
   - Files with the most relevant classes or functions

After your analysis, provide your answer in the following format, and nothing else:

<most_relevant_file>
[Insert the full path of the most relevant file here]
</most_relevant_file>

Remember to consider the entire directory structure and all available information before making your decision. Your goal is to find the single most relevant file that best matches the given query.
        """.trimIndent()
        }
    )

}
