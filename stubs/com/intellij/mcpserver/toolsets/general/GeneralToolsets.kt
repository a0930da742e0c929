// Stand-in for the IDE's MCP server plug-in (host): its generic toolsets, which do no work of their own
// here, and the helpers of its search tool.
package com.intellij.mcpserver.toolsets.general

import com.intellij.mcpserver.McpToolset
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import java.nio.file.Path

class AnalysisToolset : McpToolset {
  data class FileProblem(val severity: String, val description: String, val lineContent: String, val line: Int, val column: Int)
  data class FileProblemsResult(val filePath: String, val errors: List<FileProblem>, val timedOut: Boolean)

  /**
   * Every argument but filePath is ignored here and no problems are ever found, whereas the
   * plug-in's tool analyzes the file.
   */
  suspend fun get_file_problems(filePath: String, errorsOnly: Boolean, timeout: Int) = FileProblemsResult(filePath, emptyList(), false)
}

class FormattingToolset : McpToolset {
  /**
   * Returns "ok" without touching the files, unlike the plug-in's tool, which reformats them.
   */
  suspend fun reformat_file(files: List<String>) = "ok"
}

data class SearchItem(
  val path: String,
  val startLine: Int? = null,
  val startColumn: Int? = null,
  val endLine: Int? = null,
  val endColumn: Int? = null,
)

data class SearchResult(val items: List<SearchItem>, val more: Boolean)

abstract class SymbolSearchEngine {
  abstract suspend fun searchSymbols(q: String, paths: List<String>?, includeExternal: Boolean, limit: Int): SearchResult
}

fun normalizeLimit(limit: Int) = limit.coerceAtLeast(1)

// Project-relative directories or files that results must lie under.
class PathScope(private val paths: List<Path>) {
  fun matches(relativePath: Path) = paths.any { relativePath.startsWith(it) }
}

fun buildPathScope(projectDir: Path, paths: List<String>?): PathScope? =
  paths?.takeIf { it.isNotEmpty() }?.let { PathScope(it.map { path -> projectDir.relativize(projectDir.resolve(path).normalize()) }) }

data class SearchSnippet(val startLine: Int, val startColumn: Int, val endLine: Int, val endColumn: Int)

fun buildSearchSnippet(document: Document, range: TextRange): SearchSnippet {
  val startLine = document.getLineNumber(range.startOffset)
  val endLine = document.getLineNumber(range.endOffset)
  return SearchSnippet(
    startLine + 1,
    range.startOffset - document.getLineStartOffset(startLine) + 1,
    endLine + 1,
    range.endOffset - document.getLineStartOffset(endLine) + 1,
  )
}
