/*
 * Posts the device id and password as JSON to the token-recovery endpoint on the IO dispatcher and
 * stores the returned "auth" value under the "token" preference. Before sending, the endpoint is
 * passed to saveRequest, and only a successful response passes it to removeSavedRequest. Failed
 * attempts wait, then run again through executeWrapper with the count raised by one. Nothing is
 * returned, so callers learn of success only by reading the "token" preference.
 */
package ai.developer.minesweeper.ranking.requests

import android.content.SharedPreferences
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class RecoverToken(
    private val deviceId: String,
    private val password: String,
    sharedPreferences: SharedPreferences
) : BaseTask(sharedPreferences) {
    private val client = OkHttpClient()

    suspend fun execute(retryCount: Int) = withContext(Dispatchers.IO) {
        saveRequest(ApiEndpoints.RECOVER_TOKEN)
        val mediaType = "application/json; charset=utf-8".toMediaType()
        // The device id is sent as "username" alongside the password.
        val json = JSONObject()
            .put("username", deviceId)
            .put("password", password)
        val requestBody = json.toString().toRequestBody(mediaType)
        val request = Request.Builder()
            .url(ApiEndpoints.RECOVER_TOKEN)
            .post(requestBody)
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val responseBody = response.body!!.string()
                    // A body without an "auth" string throws JSONException, which the IOException
                    // catch does not handle, so it reaches the caller.
                    val authToken = JSONObject(responseBody).getString("auth")
                    sharedPreferences.edit().apply {
                        putString("token", authToken)
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background, so a later read in the same process sees the new token.
                        apply()
                    }
                    removeSavedRequest(ApiEndpoints.RECOVER_TOKEN)
                } else {
                    // Status 419 is never retried. Each retry raises the count by 1, so starting
                    // from 0 the attempts run at 0, 1, 2 and 3, four in all.
                    if (response.code != 419 && retryCount < ApiEndpoints.MAX_RETRIES) {
                        // The retry runs inside use, so this response stays open until the nested
                        // attempts finish.
                        delay(ApiEndpoints.MILISECONDS_TO_RETRY)
                        executeWrapper(retryCount + 1)
                    }
                }
            }
        } catch (e: IOException) {
            // Any I/O failure, including one while reading the response, triggers a retry
            if (retryCount < ApiEndpoints.MAX_RETRIES) {
                delay(ApiEndpoints.MILISECONDS_TO_RETRY)
                executeWrapper(retryCount + 1)
            }
        }
    }

    suspend fun executeWrapper(retryCount: Int) {
        execute(retryCount)
    }

}
