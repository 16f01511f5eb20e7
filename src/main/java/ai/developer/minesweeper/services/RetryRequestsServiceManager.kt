/*
 * Serves as the bind callback for the retry-requests service. On connect it keeps the service and
 * registers a process lifecycle observer that stops the service in the background and restarts it
 * in the foreground. On disconnect it removes that observer, tells the service to stop and clears
 * the bound flag.
 */
package ai.developer.minesweeper.services

import ai.developer.minesweeper.ranking.requests.RetryRequestsService
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.ProcessLifecycleOwner

class RetryRequestsServiceManager(private val application: Application) : ServiceConnection {

    var requestsServiceBound = false

    var requestService: RetryRequestsService? = null

    private var lifecycleObserver: RetryRequestsServiceLifecycleObserver? = null

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        requestService = (service as RetryRequestsService.RetryRequestsServiceBinder).getService()
        requestsServiceBound = true

        // The callback starts the service with an explicit Intent, so on return to the foreground
        // it is started, not just bound.
        lifecycleObserver = RetryRequestsServiceLifecycleObserver(requestService!!) {
            application.startService(
                Intent(application, RetryRequestsService::class.java)
            )
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver!!)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        if (lifecycleObserver != null) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver!!)
            lifecycleObserver = null
        }
        requestService?.stopService()
        requestsServiceBound = false
    }
}
