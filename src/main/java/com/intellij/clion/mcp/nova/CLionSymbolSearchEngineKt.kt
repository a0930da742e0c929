@file:JvmName("CLionSymbolSearchEngineKt")

package com.intellij.clion.mcp.nova

import com.intellij.clion.radler.core.junie.RadSymbolMatch
import com.intellij.mcpserver.toolsets.general.PathScope
import com.intellij.mcpserver.toolsets.general.SearchItem
import com.intellij.mcpserver.toolsets.general.buildSearchSnippet
import com.intellij.mcpserver.util.relativizeIfPossible
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.Path

/**
 * Converts a symbol match into a [SearchItem], or returns null when the match lies
 * outside the project directory or the path scope, or its document is unavailable.
 */
internal suspend fun RadSymbolMatch.toSearchItemOrNull(
  projectDir: Path,
  pathScope: PathScope?,
  fileDocumentManager: FileDocumentManager,
): SearchItem? {
  val path = file.toNioPathOrNull() ?: return null
  // Path.startsWith compares whole name elements, so a sibling directory whose name merely begins
  // with the project directory's name is excluded.
  val absPath = path.takeIf { it.startsWith(projectDir) } ?: return null
  val rel = projectDir.relativize(absPath) ?: return null
  if (pathScope != null && !pathScope.matches(rel)) return null

  // The name range comes first, then the first matching range. With neither, the item carries only
  // a path.
  val snippetRange = nameRangeForCodePreview ?: matchingRanges.firstOrNull()

  return readAction {
    val pathRelativeToProjectDir = relativizeIfPossible(projectDir, file)
    if (snippetRange == null) {
      SearchItem(path = pathRelativeToProjectDir)
    }
    else {
      // Without a document the whole match is dropped, not just its position.
      val document = fileDocumentManager.getDocument(file) ?: return@readAction null
      // Offsets are clamped to 0..textLength so an out-of-range offset cannot reach the snippet
      // builder; with length 50, range 45..60 becomes 45..50.
      val maxOffset = document.textLength
      val range = TextRange(
        snippetRange.startOffset.coerceIn(0, maxOffset),
        snippetRange.endOffset.coerceIn(0, maxOffset),
      )
      val snippet = buildSearchSnippet(document, range)
      SearchItem(
        path = pathRelativeToProjectDir,
        startLine = snippet.startLine,
        startColumn = snippet.startColumn,
        endLine = snippet.endLine,
        endColumn = snippet.endColumn,
      )
    }
  }
}
