/*
 * Runs in the background and replays the requests queued under "savedRequests" in the "app"
 * preferences, about every five minutes, from the moment it is started or bound. On creation it
 * first drops queued entries whose URL contains get_games. On each timer tick it reads the queue,
 * runs any RECOVER_TOKEN entry first and then the rest in stored order, and hands each entry by
 * URL to the matching task with a retry count of 0. The timerStarted flag keeps start and bind
 * from scheduling the timer twice. stopService or onDestroy cancels the timer.
 */
package ai.developer.minesweeper.ranking.requests

import ai.developer.minesweeper.ranking.Game

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RetryRequestsService : Service() {
    /**
     * This flag guards startService, so repeated start commands or binds never schedule a second
     * task on the same timer.
     */
    private var timerStarted = false
    /**
     * This is a var because stopService replaces a cancelled timer with a new one.
     */
    private var timer = Timer()
    private val binder = RetryRequestsServiceBinder()

    override fun onCreate() {
        super.onCreate()
        removeGetGamesRequests()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startService()
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and restarts the timer.
        return START_STICKY
    }

    /**
     * Binding alone also starts the timer, so a client that only binds still gets periodic
     * retries.
     */
    override fun onBind(intent: Intent): IBinder {
        startService()
        return binder
    }

    private fun startService() {
        if (!timerStarted) {
            // The first run is immediate, and later runs follow at a fixed delay of 300000 ms. run
            // only launches a coroutine, so network calls never hold the timer thread.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    retryRequests()
                }
            }, 0L, 5 * 60 * 1000L) // Retry every 5 minutes
            timerStarted = true
        }
    }

    fun stopService() {
        timer.cancel()
        // A cancelled timer takes no new task, so a later start or bind schedules on a fresh one.
        timer = Timer()
        timerStarted = false
    }

    /**
     * The queue snapshot is read on the timer thread. Each tick launches in a fresh IO scope, so
     * ticks do not wait on each other, and a slow tick can overlap the next one.
     */
    private fun retryRequests() {
        val savedRequests = getSavedRequests()
        val coroutineScope = CoroutineScope(Dispatchers.IO)

        coroutineScope.launch {
            if (savedRequests.isEmpty()) return@launch

            // Primero, manejamos la solicitud de login (si existe)
            val loginRequest = savedRequests.find { it.url == ApiEndpoints.RECOVER_TOKEN }
            // find takes the first matching entry. Removing it from this in-memory copy only keeps
            // the loop below from running it twice; the stored queue is not changed here.
            loginRequest?.let {
                executeRequest(it)
                savedRequests.remove(it)
            }

            // Después, manejamos las demás solicitudes
            for (request in savedRequests) {
                // executeRequest suspends until each task finishes, so the requests run one at a
                // time.
                executeRequest(request)
            }
        }
    }

    private fun getSavedRequests(): MutableList<BaseTask.RequestData> {
        val sharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE)
        val json = sharedPreferences.getString("savedRequests", "")
        val type = object : TypeToken<List<BaseTask.RequestData>>() {}.type
        // An empty or missing stored string makes Gson return null, and that falls back to an
        // empty mutable list.
        return Gson().fromJson(json, type) ?: mutableListOf()
    }

    /**
     * Credentials are read again on every call. A branch is skipped silently when deviceId or pass
     * is missing, and a URL that matches none of the five endpoints is ignored. This method never
     * edits the stored queue.
     */
    private suspend fun executeRequest(requestData: BaseTask.RequestData) {
        val sharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE)
        val deviceId = sharedPreferences.getString("deviceId", null)
        val password = sharedPreferences.getString("pass", null)
        when (requestData.url) {
            ApiEndpoints.RECOVER_TOKEN -> {
                if (deviceId != null && password != null) {
                    val recoverToken = RecoverToken(deviceId, password, sharedPreferences)
                    recoverToken.execute(0)
                }
            }

            ApiEndpoints.CREATE_USER -> {
                if (deviceId != null && password != null) {
                    val user = CreateUser(deviceId, password, sharedPreferences)
                    user.execute(0)
                }
            }

            ApiEndpoints.INSERT_GAME -> {
                deviceId?.let {
                    // data holds the Game as JSON, and it is parsed before password is checked.
                    val game = Gson().fromJson(requestData.data, Game::class.java)
                    password?.let {
                        val insertGame = InsertGame(deviceId, password, game, sharedPreferences)
                        insertGame.execute(0)
                    }
                }
            }

            ApiEndpoints.DELETE_ALL_GAMES -> {
                if (deviceId != null && password != null) {
                    val removeGames = RemoveGames(deviceId, password, sharedPreferences)
                    removeGames.execute(0)
                }
            }

            ApiEndpoints.RETRIEVE_GAMES -> {
                deviceId?.let {
                    requestData.data?.let { page ->
                        password?.let {
                            // data holds the page number as text, the way RetrieveGames saves it
                            // with pageNumber.toString(), e.g. "2" becomes 2.
                            val pageNumber = page.toInt()
                            val retrieveGames = RetrieveGames(deviceId, password, pageNumber, sharedPreferences)
                            retrieveGames.execute(0)
                        }
                    }
                }
            }
        }
    }

    // Locks the same "app" preferences object that BaseTask locks.
    private fun removeGetGamesRequests() = synchronized(getSharedPreferences("app", Context.MODE_PRIVATE)) {
        val sharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE)
        val json = sharedPreferences.getString("savedRequests", "")
        val type = object : TypeToken<List<BaseTask.RequestData>>() {}.type
        // Entries whose url contains get_games anywhere are dropped, and the rest are written back
        // in their original order.
        val savedRequests = Gson().fromJson<List<BaseTask.RequestData>>(json, type) ?: mutableListOf()

        // Filtra las solicitudes que no sean get_games
        val updatedRequests = savedRequests.filter { request ->
            !request.url.contains("get_games")
        }

        // Convierte la lista actualizada en una cadena JSON y la guarda en las SharedPreferences
        val updatedJson = Gson().toJson(updatedRequests)
        val editor = sharedPreferences.edit()
        editor.putString("savedRequests", updatedJson)
        // apply updates the in-memory preferences at once and writes to disk later, so a tick that
        // reads right afterwards already sees the filtered list.
        editor.apply()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the timer is cancelled. Coroutines already launched by retryRequests keep running
        // in their own scopes.
        timer.cancel()
        timerStarted = false
    }

    inner class RetryRequestsServiceBinder : Binder() {
        /**
         * Bound clients use this to reach the running instance, e.g. to call stopService.
         */
        fun getService(): RetryRequestsService = this@RetryRequestsService
    }
}
