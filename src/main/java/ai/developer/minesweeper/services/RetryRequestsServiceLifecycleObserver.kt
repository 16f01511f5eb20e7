/*
 * Stops the retry service when the observed lifecycle stops and restarts it through the supplied
 * callback on start, so this observer needs no Context of its own.
 */
package ai.developer.minesweeper.services

import ai.developer.minesweeper.ranking.requests.RetryRequestsService
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class RetryRequestsServiceLifecycleObserver(
    private val retryRequestsService: RetryRequestsService,
    private val startService: () -> Unit
) : DefaultLifecycleObserver {

    override fun onStop(owner: LifecycleOwner) {
        retryRequestsService.stopSelf()
    }

    override fun onStart(owner: LifecycleOwner) {
        startService()
    }
}
