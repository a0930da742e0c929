// Stand-in for the IDE platform (host): the daemon's event topic.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.util.messages.Topic

open class DaemonCodeAnalyzer {
  interface DaemonListener {
    fun daemonFinished(fileEditors: Collection<FileEditor>)
  }

  companion object {
    val DAEMON_EVENT_TOPIC = Topic<DaemonListener>()
  }
}
