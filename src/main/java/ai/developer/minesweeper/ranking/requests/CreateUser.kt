package ai.developer.minesweeper.ranking.requests

import ai.developer.minesweeper.ranking.requests.ApiEndpoints.CREATE_USER
import ai.developer.minesweeper.ranking.requests.ApiEndpoints.MAX_RETRIES
import ai.developer.minesweeper.ranking.requests.ApiEndpoints.MILISECONDS_TO_RETRY

import android.content.SharedPreferences
import android.content.res.Resources

import androidx.core.content.edit

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class CreateUser(
    private val deviceId: String, //Android device id
    private val password: String, //Password for token recover
    sharedPreferences: SharedPreferences //Shared preferences used
) : BaseTask(sharedPreferences) {

    private val client = OkHttpClient() //OkHttpClient used to make requests

    /**
     * Runs on the IO dispatcher because OkHttp execute() blocks the calling thread.
     */
    suspend fun execute(retryCount: Int): Unit = withContext(Dispatchers.IO) {


        // The request is stored before the call, so a creation that never finishes stays recorded.
        saveRequest(CREATE_USER) //Save request to retry in case of failure from connection

        // Falls back to "US" when the device locale has no country.
        val locale = Resources.getSystem().configuration.locales[0] //Get the device locale
        val mediaType = "application/json; charset=utf-8".toMediaType() //Get the media type
        val json = JSONObject()
            .put("username", deviceId)
            .put("password", password)
            .put("email", "user@mail.example")
            .put("country", locale.country.ifEmpty { "US" })
            .toString()
            .toRequestBody(mediaType) //Convert to request body

        val request = Request.Builder()
            .url(CREATE_USER)
            .post(json)
            .build() //Create the http request

        try {
            // use() closes the response on every branch, including the early return.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) { //If request succeed
                    val responseBody = response.body!!.string() //Recover the body response
                    val jsonObject = JSONObject(responseBody) //Convert the body into json
                    val token = jsonObject.getString("auth") //Get the token
                    sharedPreferences.edit { //Save token
                        putString("token", token)
                    }
                    removeSavedRequest(CREATE_USER) //Remove the saved request to not repeat the call
                } else if (response.code == 419) { //User already exist
                    // Returns without removing the saved request.
                    return@withContext
                } else if (response.code == 500) { //User already exist but the token was not synced
                    removeSavedRequest(CREATE_USER) //Remove the saved request to execute the recover method
                    // The token recovery starts its own retry count from 0.
                    RecoverToken(deviceId, password, sharedPreferences).execute(0) //Recover the correct user token
                } else { //Else make the call again
                    if (retryCount < MAX_RETRIES) {
                        delay(MILISECONDS_TO_RETRY)
                        executeWrapper(retryCount + 1)
                    }
                }
            }
        } catch (e: IOException) { //No connection...
            if (retryCount < MAX_RETRIES) { //Delay the call
                delay(MILISECONDS_TO_RETRY)
                executeWrapper(retryCount + 1)
            }
        }
    }

    /**
     * Callers have already raised the count, so each retry moves retryCount up by one. Starting
     * from 0, the attempts run with 0, 1, 2 and 3: MAX_RETRIES retries after the first.
     */
    suspend fun executeWrapper(retryCount: Int) {
        execute(retryCount)
    }
}
