/*
 * Gets the frontend request executor for a project's application session and suspends on its
 * speculative requests.
 */
package com.intellij.clion.mcp.nova

import com.intellij.openapi.project.Project
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor

internal suspend fun awaitPatchEngineQueue(project: Project) {
    // The executor is keyed by the application session, not the project.
    val executor = FrontendAsyncRequestExecutor.getInstance(project.getFrontendProjectSession().appSession)
    executor.awaitSpeculativeRequests()
}
