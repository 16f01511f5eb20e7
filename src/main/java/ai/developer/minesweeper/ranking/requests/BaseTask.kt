package ai.developer.minesweeper.ranking.requests

import android.content.SharedPreferences

import androidx.core.content.edit

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Subclasses share one pending-request list, stored as JSON under the "savedRequests" key of the
 * given preferences.
 */
abstract class BaseTask(
    val sharedPreferences: SharedPreferences //Shared preferences used
) {
    // Every task passes the same "app" preferences, so one lock on them keeps each
    // read-change-write of the saved list whole.
    protected fun saveRequest(requestUrl: String, data: String? = null) = synchronized(sharedPreferences) {
        //If for some reason a request fails we save it to be retried

        val requests = getSavedRequests() // Current saved things
        val newRequest = RequestData(url = requestUrl, data = data) //Create a new request

        // Equality comes from the data class (url and data), so saving the same request twice
        // keeps a single entry.
        if (!requests.contains(newRequest)) { //If it doesnt exist we add it
            requests.add(newRequest)
            sharedPreferences.edit {
                putString("savedRequests", Gson().toJson(requests)) //Save it
            }
        }
    }

    protected fun removeSavedRequest(requestUrl: String, data: String? = null) = synchronized(sharedPreferences) {
        //If a request needs to be removed from the saved request we use this

        val requests = getSavedRequests() //Current saved things
        val requestDataToRemove = RequestData(url = requestUrl, data = data)
        // Removes every entry equal to this url and data pair, and rewrites the stored list even
        // when nothing matched.
        requests.removeAll { it == requestDataToRemove } //Search for the request that matches this one
        sharedPreferences.edit {
            putString("savedRequests", Gson().toJson(requests)) //remove the request
        }
    }

    private fun getSavedRequests(): MutableList<RequestData> {
        //Returns the saved requests

        val savedData = sharedPreferences.getString("savedRequests", null) //Get the saved data
        val type = object : TypeToken<MutableList<RequestData>>() {}.type //Type of the saved list
        // Gson gives null when nothing is stored yet, so a missing key becomes an empty list.
        return Gson().fromJson(savedData, type) ?: mutableListOf() //Convert data into list
    }

    data class RequestData(val url: String, val data: String?)
}
