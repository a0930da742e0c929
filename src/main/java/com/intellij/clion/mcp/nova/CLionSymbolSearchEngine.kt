package com.intellij.clion.mcp.nova

import com.intellij.clion.radler.core.junie.RadSymbolConsumerDecision
import com.intellij.clion.radler.core.junie.RadSymbolSearchOptions
import com.intellij.clion.radler.core.junie.RadSymbolSearchOutcome
import com.intellij.clion.radler.core.junie.RadSymbolSearchService
import com.intellij.mcpserver.project
import com.intellij.mcpserver.toolsets.general.SearchItem
import com.intellij.mcpserver.toolsets.general.SearchResult
import com.intellij.mcpserver.toolsets.general.SymbolSearchEngine
import com.intellij.mcpserver.toolsets.general.buildPathScope
import com.intellij.mcpserver.toolsets.general.normalizeLimit
import com.intellij.mcpserver.util.projectDirectory
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.fileEditor.FileDocumentManager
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

    // A LinkedHashSet keeps the backend's order and drops repeated items, so a duplicate never
    // counts toward the limit.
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
      // Matches outside the project or path scope, or without a document, are skipped without
      // stopping the search.
      if (item == null) {
        RadSymbolConsumerDecision.Continue
      }
      else if (items.add(item) && items.size >= effectiveLimit) {
        // The size only grows on a new item, so Stop fires once the limit of distinct items is
        // reached. Hitting the limit exactly still reports more results, even if none remain.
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
