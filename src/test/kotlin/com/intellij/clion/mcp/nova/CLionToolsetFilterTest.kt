/*
 * Checks that running every registered filter provider over a list of tool names turns off the
 * four generic tools the plug-in replaces, and leaves both the generic get_symbol_references and
 * the plug-in's own get_file_problems enabled.
 */
package com.intellij.clion.mcp.nova

import example.filterTools
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CLionToolsetFilterTest {
  @Test
  fun `switches off the generic tools that the plug-in replaces and no others`() {
    val general = "com.intellij.mcpserver.toolsets.general"
    // Every tool starts enabled, so true here means that no provider switched that tool off.
    assertEquals(
      mapOf(
        "$general.AnalysisToolset.get_file_problems" to false,
        "$general.FormattingToolset.reformat_file" to false,
        "$general.CodeInsightToolset.get_symbol_info" to false,
        "$general.RefactoringToolset.rename_refactoring" to false,
        "$general.CodeInsightToolset.get_symbol_references" to true,
        "com.intellij.clion.mcp.nova.CLionAnalysisToolset.get_file_problems" to true,
      ),
      filterTools(listOf(
        "$general.AnalysisToolset.get_file_problems",
        "$general.FormattingToolset.reformat_file",
        "$general.CodeInsightToolset.get_symbol_info",
        "$general.RefactoringToolset.rename_refactoring",
        "$general.CodeInsightToolset.get_symbol_references",
        "com.intellij.clion.mcp.nova.CLionAnalysisToolset.get_file_problems",
      )),
    )
  }
}
