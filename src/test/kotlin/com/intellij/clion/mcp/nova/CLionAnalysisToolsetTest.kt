/*
 * Tests the C analysis tool through the toolset that plugin.xml registers, in a project opened on
 * a temporary directory. It checks which diagnostics come back and at which positions, how non-C
 * and missing files are handled, and that the caller's open editors are left as they were. Each
 * test writes its source files first and then calls the tool inside the project's call context.
 */
package com.intellij.clion.mcp.nova

import com.intellij.clion.mcp.resolvePathFromMcp
import com.intellij.mcpserver.McpExpectedError
import com.intellij.mcpserver.toolsets.general.AnalysisToolset
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import example.callInProject
import example.openProject
import example.registered
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CLionAnalysisToolsetTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Lazy because JUnit injects dir after the instance is built, and reading it in a plain
   * initializer would throw.
   */
  private val project by lazy { openProject(dir.toString()) }
  /**
   * single() fails the test unless exactly one registered toolset is a CLionAnalysisToolset.
   */
  private val toolset by lazy { registered("mcpToolset").filterIsInstance<CLionAnalysisToolset>().single() }

  private fun <T> call(block: suspend () -> T) = callInProject(project, block)

  /**
   * Keeps severity, line text, and 1-based line and column, and drops the description, so the
   * expectations don't depend on the compiler's wording.
   */
  private fun AnalysisToolset.FileProblemsResult.found() = errors.map { listOf(it.severity, it.lineContent, it.line, it.column) }

  @Test
  fun `reports errors, and warnings unless errorsOnly, at 1-based positions`() {
    dir.resolve("a.c").writeText("int f(void) {\n  int unused;\n  return 1\n}\n")
    dir.resolve("ok.c").writeText("int twice(int x) { return 2 * x; }\n")
    // The line "  return 1" is 10 characters long, so column 11 is just past the final 1, where
    // the semicolon is missing.
    val error = listOf("ERROR", "  return 1", 3, 11)
    assertEquals(listOf(error), call { toolset.get_file_problems("a.c") }.found())
    // With errorsOnly false, the unused-variable warning follows at column 7, the first letter
    // after the six characters of "  int ".
    assertEquals(listOf(error, listOf("WARN", "  int unused;", 2, 7)), call { toolset.get_file_problems("a.c", false) }.found())
    assertEquals(emptyList<Any>(), call { toolset.get_file_problems("ok.c", false) }.found())
  }

  @Test
  fun `non-C files go to the generic tool, missing files fail, and a spent timeout is reported`() {
    dir.resolve("notes.txt").writeText("text")
    dir.resolve("a.c").writeText("int x = ;\n")
    // A .txt file goes to the generic tool, which returns no problems and no timeout.
    assertEquals(AnalysisToolset.FileProblemsResult("notes.txt", emptyList(), false), call { toolset.get_file_problems("notes.txt") })
    assertThrows<McpExpectedError> { call { toolset.get_file_problems("missing.c") } }
    // With a timeout of zero, the result must be flagged timedOut rather than failing.
    assertTrue(call { toolset.get_file_problems("a.c", timeout = 0) }.timedOut)
  }

  @Test
  fun `a file the caller had open stays open and one the tool opened is closed`() {
    dir.resolve("mine.c").writeText("int x = ;\n")
    dir.resolve("other.c").writeText("int y = ;\n")
    val editors = call { FileEditorManagerEx.getInstanceExAsync(project) }
    // Opens mine.c the way a user would before the tool runs, and leaves other.c closed.
    editors.openFile(project.resolvePathFromMcp("mine.c"), FileEditorOpenOptions(reuseOpen = true, usePreviewTab = false, requestFocus = true))
    assertEquals(1, call { toolset.get_file_problems("mine.c") }.errors.size)
    assertEquals(1, call { toolset.get_file_problems("other.c") }.errors.size)
    // The tool must keep open a file it found open, and close a file it opened itself.
    assertTrue(editors.isFileOpen(project.resolvePathFromMcp("mine.c")))
    assertFalse(editors.isFileOpen(project.resolvePathFromMcp("other.c")))
  }
}
