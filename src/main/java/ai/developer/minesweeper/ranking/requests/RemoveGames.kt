/*
 * Sends an authorized DELETE to the delete-all-games endpoint and returns true only when an
 * attempt gets a success status. The Authorization header is read from the "token" preference on
 * each attempt, so after a 401 a RecoverToken run can store a fresh token for the next attempt.
 * Failed attempts wait and retry through executeWrapper with the count raised by one, and a 419 or
 * a spent count ends with false. As in RecoverToken, the endpoint goes to saveRequest first and to
 * removeSavedRequest only on success.
 */
package ai.developer.minesweeper.ranking.requests

import android.content.SharedPreferences
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class RemoveGames(
    private val deviceId: String,
    private val password: String,
    sharedPreferences: SharedPreferences)
    : BaseTask(sharedPreferences) {
    private val client = OkHttpClient()

    suspend fun execute(retryCount: Int): Boolean = withContext(Dispatchers.IO) {
        saveRequest(ApiEndpoints.DELETE_ALL_GAMES)
        val request = Request.Builder()
            .url(ApiEndpoints.DELETE_ALL_GAMES)
            .delete()
            .addHeader("Authorization", sharedPreferences.getString("token", "").toString())
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    removeSavedRequest(ApiEndpoints.DELETE_ALL_GAMES)
                    // return@withContext leaves the whole withContext block, so this value becomes
                    // the result of execute.
                    return@withContext true
                }else{
                    if(response.code == 401){
                        // Unauthorized, with no token or an expired one: obtain a new one, then retry
                        val recoverToken = RecoverToken(deviceId, password, sharedPreferences)
                        // Recovery runs its own retries from 0 to completion before this attempt's
                        // count is checked.
                        recoverToken.execute(0)
                        // On the last attempt the token is still recovered, but false is returned
                        // without using it.
                        if(retryCount >= ApiEndpoints.MAX_RETRIES){
                            return@withContext false
                        }
                        // This checks only that the key exists, so a token stored by an earlier
                        // run passes even if this recovery failed.
                        val recoveredToken = sharedPreferences.contains("token")
                        if(!recoveredToken){
                            return@withContext false
                        }
                        delay(ApiEndpoints.MILISECONDS_TO_RETRY)
                        return@withContext executeWrapper(retryCount + 1)
                    }else if(response.code != 419 && retryCount < ApiEndpoints.MAX_RETRIES){
                        delay(ApiEndpoints.MILISECONDS_TO_RETRY)
                        return@withContext executeWrapper(retryCount + 1)
                    }
                }
            }
        } catch (e: IOException) {
            // Any I/O failure, including one while handling the response, triggers a retry
            if(retryCount < ApiEndpoints.MAX_RETRIES){
                delay(ApiEndpoints.MILISECONDS_TO_RETRY)
                return@withContext executeWrapper(retryCount + 1)
            }
            return@withContext false
        }
        // Reached after a 419, or after any other failure once the count has reached MAX_RETRIES.
        return@withContext false
    }

    /**
     * The count rises by 1 per retry, so from 0 it runs 0, 1, 2, 3 and at most four delete
     * requests are sent.
     */
    suspend fun executeWrapper(retryCount: Int): Boolean {
        return execute(retryCount)
    }
}
