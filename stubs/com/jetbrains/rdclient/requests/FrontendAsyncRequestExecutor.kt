// Stand-in for the IDE's frontend client (host): no speculative requests are ever pending.
package com.jetbrains.rdclient.requests

import com.jetbrains.rdclient.client.FrontendAppSession

class FrontendAsyncRequestExecutor {
  suspend fun awaitSpeculativeRequests() {}

  companion object {
    fun getInstance(session: FrontendAppSession) = FrontendAsyncRequestExecutor()
  }
}
