/*
 * Posts one finished game to the ranking server as JSON and keeps a saved copy through BaseTask
 * until a successful response removes it. On failure, execute waits five seconds and runs again
 * through executeWrapper with a higher count. A 401 first runs RecoverToken, and the retry reads
 * whatever token that stored.
 */
package ai.developer.minesweeper.ranking.requests

import ai.developer.minesweeper.ranking.Game
import android.content.SharedPreferences
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class InsertGame(
    private val deviceId: String,
    private val password: String,
    private val game: Game,
    sharedPreferences: SharedPreferences
): BaseTask(sharedPreferences) {
    /**
     * One client per task, reused by every retry of this instance.
     */
    private val client = OkHttpClient()

    /**
     * Posts the game and retries after 5 seconds on IOException or on failure codes other than
     * 419. Every caller adds 1, so the count rises by 1 per retry. Starting at 0, attempts run at
     * 0, 1, 2 and 3, which allows at most three retries.
     */
    suspend fun execute(retryCount: Int) {
        // OkHttp's execute() blocks, so each attempt runs on the IO dispatcher, and delay suspends
        // there without holding the thread.
        withContext(Dispatchers.IO) {
            val gameRequest = GameRequestDataClass(
                game.points,
                game.difficulty,
                game.time,
                game.mines,
                game.doubleMines,
                game.width,
                game.height,
                game.stopPowerUsed,
                game.discoveryPowerUsed,
                game.recoverLifeUsed,
                game.date,
                game.comment
            )
            // Kept until the server accepts the game
            saveRequest(ApiEndpoints.INSERT_GAME, Gson().toJson(game))
            // The saved entry is the serialized game, while the body sent is the request object
            // built from it. Removal on success must serialize the same game so the two strings
            // match. Each retry saves again with the same string.
            val body = Gson().toJson(gameRequest).toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

            // The token is read again on each attempt.
            val request = Request.Builder()
                .url(ApiEndpoints.INSERT_GAME)
                .addHeader("Authorization", sharedPreferences.getString("token", "").toString())
                .post(body)
                .build()

            try {
                // use closes the response on every path, including the retry branches inside it.
                client.newCall(request).execute().use { response ->
                    val code = response.code

                    if (response.isSuccessful) {
                        removeSavedRequest(ApiEndpoints.INSERT_GAME, Gson().toJson(game))
                    } else {
                        if(code == 401) {
                            // Token expired: refresh it, then retry if a new one was stored
                            RecoverToken(deviceId, password, sharedPreferences).execute(0)
                            // Retries only when the recovery left a token stored; otherwise the
                            // game stays saved and this call returns.
                            if (retryCount < ApiEndpoints.MAX_RETRIES && sharedPreferences.contains("token")) {
                                delay(5000)
                                executeWrapper(retryCount + 1)
                            }
                        } else {
                            // 419 is not retried
                            if (code != 419) {
                                if (retryCount < ApiEndpoints.MAX_RETRIES) {
                                    delay(5000)
                                    executeWrapper(retryCount + 1)
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // Only I/O failures such as dropped connections are caught; other exceptions leave
                // execute.
                if (retryCount < ApiEndpoints.MAX_RETRIES) {
                    delay(5000)
                    executeWrapper(retryCount + 1)
                }
            }
        }
    }

    suspend fun executeWrapper(retryCount: Int) {
        execute(retryCount)
    }
}
