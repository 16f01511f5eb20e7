/*
 * Fetches one page of the player's games from the ranking server on the IO dispatcher and parses
 * the JSON body into RetrieveGamesResponse. The request is recorded with saveRequest, keyed by URL
 * and page number, before it is sent, and removed only after a successful response, so
 * RetryRequestsService can replay it later. A 401 runs RecoverToken and then retries by recursion
 * with a higher count. Any other failure or exception returns null.
 */
package ai.developer.minesweeper.ranking.requests

import android.content.SharedPreferences

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class RetrieveGames(
    private val deviceId: String,
    private val password: String,
    private val pageNumber: Int,
    sharedPreferences: SharedPreferences
) : BaseTask(sharedPreferences) {

    private val client = OkHttpClient()

    /**
     * retries counts the attempts already made. Callers pass 0, and each 401 retry passes one
     * more, so the recursion stops once MAX_RETRIES is reached.
     */
    suspend fun execute(retries: Int): RetrieveGamesResponse? = withContext(Dispatchers.IO) {
        // The page is sent as a query parameter, e.g. page 3 gives RETRIEVE_GAMES + "?page=3".
        val url = ApiEndpoints.RETRIEVE_GAMES + "?page=" + pageNumber
        saveRequest(url, pageNumber.toString()) // Guardar la solicitud antes de realizarla
        // A missing token gives an empty Authorization value, and the header is added either way.
        val request = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", sharedPreferences.getString("token", "").toString())
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    when (response.code) {
                        401 -> {
                            // User is not logged in
                            val recoverToken = RecoverToken(
                                deviceId,
                                password,
                                sharedPreferences
                            )
                            // RecoverToken finishes before the check below, so the retry happens
                            // only if a token is present after recovery.
                            recoverToken.execute(0)
                            // Retry the request after recovering the token, up to 3 times
                            if (retries < ApiEndpoints.MAX_RETRIES && sharedPreferences.contains("token")) {
                                delay(ApiEndpoints.MILISECONDS_TO_RETRY) // Wait for 2 seconds before retrying
                                // The recursive call reads the token from preferences again when
                                // it builds its request, so it uses whatever recovery stored.
                                return@withContext execute(retries + 1)
                            }
                            return@withContext null
                        }
                        else -> {
                            return@withContext null
                        }
                    }

                } else {
                    removeSavedRequest(url, pageNumber.toString())
                }
                // Crear un adaptador para LocalDate
                val localDateAdapter = JsonDeserializer { json, typeOfT, context ->
                    LocalDate.parse(json.asJsonPrimitive.asString, DateTimeFormatter.ISO_LOCAL_DATE)
                }

                val gson = GsonBuilder()
                    .registerTypeAdapter(LocalDate::class.java, localDateAdapter)
                    .create()
                // Parse the response JSON
                val jsonResponse = gson.fromJson(response.body?.string(), RetrieveGamesResponse::class.java)
                return@withContext jsonResponse
            }
        } catch (e: Exception) {
            return@withContext null // Request failed, keep it cached
        }
    }
}
