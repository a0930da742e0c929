// Stand-in for the IDE platform (host): files on the local disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

data class VirtualFile(val path: String)

fun VirtualFile.toNioPathOrNull(): Path? = Path.of(path)

class LocalFileSystem {
  fun findFileByNioFile(file: Path): VirtualFile? = if (Files.exists(file)) VirtualFile(file.toString()) else null

  companion object {
    fun getInstance() = LocalFileSystem()
  }
}
