package com.intellij.clion.mcp

import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.util.projectDirectory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/**
 * Resolves a project-relative path to its file. The tools work only on files within the project
 * directory, so a path that leaves it fails like a missing file.
 */
fun Project.resolvePathFromMcp(path: String): VirtualFile {
  val file = projectDirectory.resolve(path).normalize()
  return file.takeIf { it.startsWith(projectDirectory) }?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
    ?: mcpFail("File '$path' not found in the project directory")
}
