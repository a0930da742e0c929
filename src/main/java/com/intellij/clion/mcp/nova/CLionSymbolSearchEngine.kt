/*
 * Answers symbol searches by streaming matches from RadSymbolSearchService and turning each into a
 * SearchItem limited to the project directory and the optional path scope. searchSymbols sets up
 * the limit, scope and services, then passes the service a consumer that calls toSearchItemOrNull
 * on each match and says whether to continue or stop. The result keeps items in arrival order
 * without duplicates and flags whether the limit or the timeout may have cut results short.
 */
package com.intellij.clion.mcp.nova

import com.intellij.clion.radler.core.junie.RadSymbolConsumerDecision
import com.intellij.clion.radler.core.junie.RadSymbolMatch
import com.intellij.clion.radler.core.junie.RadSymbolSearchOptions
import com.intellij.clion.radler.core.junie.RadSymbolSearchOutcome
import com.intellij.clion.radler.core.junie.RadSymbolSearchService
import com.intellij.mcpserver.project
import com.intellij.mcpserver.toolsets.general.PathScope
import com.intellij.mcpserver.toolsets.general.SearchItem
import com.intellij.mcpserver.toolsets.general.SearchResult
import com.intellij.mcpserver.toolsets.general.SymbolSearchEngine
import com.intellij.mcpserver.toolsets.general.buildPathScope
import com.intellij.mcpserver.toolsets.general.buildSearchSnippet
import com.intellij.mcpserver.toolsets.general.normalizeLimit
import com.intellij.mcpserver.util.projectDirectory
import com.intellij.mcpserver.util.relativizeIfPossible
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.Path
import kotlinx.coroutines.currentCoroutineContext

class CLionSymbolSearchEngine : SymbolSearchEngine() {
  override suspend fun searchSymbols(
    q: String,
    paths: List<String>?,
    includeExternal: Boolean,
    limit: Int,
  ): SearchResult {
    val effectiveLimit = normalizeLimit(limit)
    val project = currentCoroutineContext().project
    val projectDir = project.projectDirectory
    val pathScope = buildPathScope(projectDir, paths)
    val fileDocumentManager = serviceAsync<FileDocumentManager>()
    val service = project.serviceAsync<RadSymbolSearchService>()

    // LinkedHashSet keeps arrival order and drops duplicates; for a duplicate, add returns false,
    // so it neither counts toward the limit nor stops the search.
    val items = LinkedHashSet<SearchItem>()
    var stoppedAtLimit = false
    val outcome = service.search(
      q,
      RadSymbolSearchOptions(
        includeExternal = includeExternal,
        timeoutMs = 10000L,
        // Let pending backend changes settle before the search starts.
        beforeSearch = { awaitPatchEngineQueue(project) },
      ),
    ) { match ->
      val item = match.toSearchItemOrNull(projectDir, pathScope, fileDocumentManager)
      // Matches outside the scope or without a document are skipped; they do not end the search.
      if (item == null) {
        RadSymbolConsumerDecision.Continue
      }
      else if (items.add(item) && items.size >= effectiveLimit) {
        stoppedAtLimit = true
        RadSymbolConsumerDecision.Stop
      }
      else {
        RadSymbolConsumerDecision.Continue
      }
    }

    // More results may exist if we stopped early or the search timed out.
    val more = stoppedAtLimit || outcome is RadSymbolSearchOutcome.TimedOut
    return SearchResult(items.toList(), more)
  }
}

/**
 * Converts a symbol match into a [SearchItem], or returns null when the match lies
 * outside the project directory or the path scope, or its document is unavailable.
 */
internal suspend fun RadSymbolMatch.toSearchItemOrNull(
  projectDir: Path,
  pathScope: PathScope?,
  fileDocumentManager: FileDocumentManager,
): SearchItem? {
  // Files with no NIO path, or outside the project directory, are dropped here, so relativize
  // below only sees paths under projectDir.
  val path = file.toNioPathOrNull() ?: return null
  val absPath = path.takeIf { it.startsWith(projectDir) } ?: return null
  val rel = projectDir.relativize(absPath)
  if (pathScope != null && !pathScope.matches(rel)) return null

  // Prefer the symbol's name range for the preview, else the first matching range; with neither,
  // the item carries only the path.
  val snippetRange = nameRangeForCodePreview ?: matchingRanges.firstOrNull()

  return readAction {
    val pathRelativeToProjectDir = relativizeIfPossible(projectDir, file)
    if (snippetRange == null) {
      SearchItem(path = pathRelativeToProjectDir)
    }
    else {
      // A missing document makes the whole function return null, so the caller skips this match.
      val document = fileDocumentManager.getDocument(file) ?: return@readAction null
      val maxOffset = document.textLength
      // Clamp both offsets to the document length so a range past the current text stays valid:
      // with textLength 50, offsets 40..70 become 40..50.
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
