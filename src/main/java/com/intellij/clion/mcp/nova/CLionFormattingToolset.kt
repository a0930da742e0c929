/*
 * Exposes an MCP tool that reformats one or more project files, optionally limited to a line range
 * of a single file. Paths are trimmed and deduplicated in their given order, then handled one at a
 * time. Files the C/C++ support checker rejects go to the generic FormattingToolset. Supported
 * files get a text range worked out from their document and are formatted through
 * RadExternalFormatter, then committed and saved. Bad input ends the call through mcpFail.
 */
package com.intellij.clion.mcp.nova

import com.intellij.clion.mcp.resolvePathFromMcp
import com.intellij.clion.radler.core.format.RadExternalFormatter
import com.intellij.clion.radler.core.format.RadFormatterException
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.mcpserver.reportToolActivity
import com.intellij.mcpserver.toolsets.general.FormattingToolset
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.cidr.lang.workspace.OCSupportedFileChecker
import kotlinx.coroutines.currentCoroutineContext

/**
 * Class to support file formatting in MCP tools
 */
class CLionFormattingToolset : McpToolset {
  /**
   * Reformats the specified file in the IDE.
   *
   * If both `startLine` and `endLine` are provided (1-based, inclusive),
   * formats only that range; otherwise formats the whole file.
   */
  @McpTool(name = "reformat_file")
  @McpDescription(
    """
        |Reformats the specified files in the JetBrains IDE.
        |Use this tool to apply code formatting rules to files identified by their project-relative paths.
        |Optionally specify a line range to format only a portion of a single file.
    """
  )
  suspend fun reformat_file(
    @McpDescription("List of project-relative files to reformat. Duplicate paths are ignored after normalization.")
    files: List<String>,
    @McpDescription("Start line (1-based, inclusive) of the range to format. If omitted, formats the entire file.")
    startLine: Int? = null,
    @McpDescription("End line (1-based, inclusive) of the range to format. If omitted, formats the entire file.")
    endLine: Int? = null,
  ): String {
    val paths = normalizeFormattingFiles(files)
    // The check runs after deduplication, so ["a.cpp", " a.cpp"] counts as one file and a range is
    // still allowed.
    if ((startLine != null || endLine != null) && paths.size != 1) {
      mcpFail("startLine and endLine can only be used with exactly one file")
    }

    val activityDescription = if (paths.size == 1) {
      CLionMCPBundle.message("label.reformatting.file.for.mcp.client", paths.single())
    } else {
      CLionMCPBundle.message("label.reformatting.files.for.mcp.client", paths.size)
    }
    currentCoroutineContext().reportToolActivity(activityDescription)

    val project = currentCoroutineContext().project
    for (path in paths) {
      val commandName = CLionMCPBundle.message("label.reformatting.file.for.mcp.client", path)
      val vf = project.resolvePathFromMcp(path)
      if (!OCSupportedFileChecker.isSupported(project, vf)) {
        // Each delegated call gets a single path, so a mixed list is split file by file between
        // the two formatters.
        FormattingToolset().reformat_file(listOf(path))
        awaitPatchEngineQueue(project)
        continue
      }

      val document = readAction {
        FileDocumentManager.getInstance().getDocument(vf)
      } ?: mcpFail("No document for '$path'")

      // Reading line offsets from the document happens inside a read action, and range errors from
      // computeFormatRange end the call here, before any formatting.
      val range = readAction {
        computeFormatRange(document, startLine, endLine)
      }
      try {
        RadExternalFormatter().formatViaBackend(project, vf, range, commandName)
      }
      catch (e: RadFormatterException) {
        mcpFail("Failed to format file '$path': ${e.message}")
      }
      awaitPatchEngineQueue(project)

      // Committing brings the PSI in line with the formatted document, and saving writes it to
      // disk, both inside one command named after the file.
      writeCommandAction(project, commandName) {
        PsiDocumentManager.getInstance(project).commitDocument(document)
        FileDocumentManager.getInstance().saveDocument(document)
      }
    }
    // A failure on a later path ends the call, but files handled before it stay formatted and
    // saved.
    return "ok"
  }
}

private fun normalizeFormattingFiles(files: List<String>): List<String> {
  if (files.isEmpty()) {
    mcpFail("files must contain at least one path")
  }

  // LinkedHashSet drops repeats while keeping first-seen order.
  val result = LinkedHashSet<String>()
  for (rawPath in files) {
    // Trimming happens before the blank check and deduplication, so "  " is rejected and " a.cpp"
    // equals "a.cpp".
    val path = rawPath.trim()
    if (path.isEmpty()) {
      mcpFail("files must not contain blank paths")
    }
    result.add(path)
  }
  return result.toList()
}

private fun computeFormatRange(document: Document, startLine: Int?, endLine: Int?): TextRange {
  val lineCount = document.lineCount

  if (startLine == null && endLine == null) {
    // The range end is exclusive, so the whole file is (0, textLength); a 10-character file gives
    // (0, 10).
    return TextRange(0, document.textLength)
  }

  if (startLine == null || endLine == null) {
    mcpFail("Both startLine and endLine must be provided, or neither")
  }
  // Past the null check both values are non-null; with a 5-line document, a startLine of 0 or 6
  // fails.
  if (startLine !in 1..lineCount) {
    mcpFail("startLine $startLine is out of range (1..$lineCount)")
  }
  // endLine may equal startLine but not precede it, so startLine 3 with endLine 2 fails.
  if (endLine !in startLine..lineCount) {
    mcpFail("endLine $endLine is out of range ($startLine..$lineCount)")
  }

  return TextRange(document.getLineStartOffset(startLine - 1), document.getLineEndOffset(endLine - 1))
}
