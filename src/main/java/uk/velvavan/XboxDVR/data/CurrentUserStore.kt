/*
 * Keeps the signed-in gamer in memory and mirrors it as JSON in private shared preferences,
 * reading it back once when the store is built. setGamer and clearGamer always change the field
 * and the stored entry together.
 */
package uk.velvavan.XboxDVR.data

import android.content.Context
import com.google.gson.Gson
import uk.velvavan.XboxDVR.gamer.Gamer

/**
 * Stores the current user gamer
 */
class CurrentUserStore(private val context: Context) {

    /**
     * Null when nothing was stored or after clearGamer.
     */
    private var gamer: Gamer? = null

    init {
        loadGamer()
    }

    fun getGamer() = gamer

    fun setGamer(gamer: Gamer) {
        this.gamer = gamer

        val gson = Gson()
        val gamerJson = gson.toJson(gamer)

        val prefs = context.getSharedPreferences(AUTHENTICATION_PREFERENCES_KEY, Context.MODE_PRIVATE)
        // apply writes in the background, while the in-memory field is already updated.
        prefs.edit().putString(CURRENT_USER_KEY, gamerJson).apply()
    }

    fun clearGamer() {
        this.gamer = null

        val prefs = context.getSharedPreferences(AUTHENTICATION_PREFERENCES_KEY, Context.MODE_PRIVATE)
        prefs.edit().remove(CURRENT_USER_KEY).apply()
    }

    private fun loadGamer() {
        val prefs = context.getSharedPreferences(AUTHENTICATION_PREFERENCES_KEY, Context.MODE_PRIVATE)
        // A missing or blank entry leaves gamer null.
        val gamerJson = prefs.getString(CURRENT_USER_KEY, "")

        if (!gamerJson.isNullOrBlank()) {
            val gson = Gson()
            gamer = gson.fromJson<Gamer>(gamerJson, Gamer::class.java)
        }
    }

    companion object {
        private const val AUTHENTICATION_PREFERENCES_KEY = "AUTHENTICATION_PREFERENCES_KEY"

        private const val CURRENT_USER_KEY = "CURRENT_USER_KEY"
    }
}
