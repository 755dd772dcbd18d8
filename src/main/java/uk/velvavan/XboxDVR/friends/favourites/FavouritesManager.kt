/*
 * Keeps a list of favourite gamers, stored as Gson JSON in private SharedPreferences and loaded
 * once at construction. Adds go through update, which re-sorts by gamertag ignoring case and then
 * saves. Removes only save, since removing an item keeps the remaining order. Callers receive a
 * copy of the list, so they cannot change the stored state.
 */
package uk.velvavan.XboxDVR.friends.favourites

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import uk.velvavan.XboxDVR.gamer.Gamer

class FavouritesManager(private val context: Context) {
    private var favourites = mutableListOf<Gamer>()

    init {
        load()
    }

    fun getFavourites(): List<Gamer> {
        return favourites.toList()
    }

    fun add(favourite: Gamer) {
        // contains uses Gamer's equals, so an equal entry leaves both the list and the stored
        // value untouched.
        if (favourites.contains(favourite)) {
            return
        }

        favourites.add(favourite)

        update()
    }

    fun remove(favourite: Gamer) {
        favourites.remove(favourite)

        save()
    }

    private fun load() {
        val prefs = context.getSharedPreferences(KEY_FAVOURITES_MANAGER_PREFERENCES, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_FAVOURITES_LIST, "")

        // A missing or blank stored value leaves the list empty instead of passing it to Gson.
        if (json.isNullOrBlank()) {
            return
        }

        val type = (object : TypeToken<List<Gamer>>() {}).type

        favourites = Gson().fromJson<MutableList<Gamer>>(json, type)

        sort()
    }

    private fun update() {
        sort()
        save()
    }

    // Sorts favourites by gamertag, ignoring case.
    private fun sort() {
        favourites = favourites.sortedWith(GamertagComparator(String.CASE_INSENSITIVE_ORDER)).toMutableList()
    }

    private fun save() {
        val json = Gson().toJson(favourites)

        // apply updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(KEY_FAVOURITES_MANAGER_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_FAVOURITES_LIST, json)
                .apply()
    }

    /**
     * Orders Gamers by gamertag using the wrapped String comparator; e.g. with case ignored,
     * "alpha" sorts before "Bravo".
     */
    private class GamertagComparator(private val comparator: Comparator<String>) : Comparator<Gamer> {
        override fun compare(a: Gamer?, b: Gamer?): Int {
            return comparator.compare(a?.gamertag, b?.gamertag)
        }
    }

    companion object {
        private const val KEY_FAVOURITES_MANAGER_PREFERENCES = "FAVOURITES_MANAGER_PREFERENCES_KEY"
        private const val KEY_FAVOURITES_LIST = "FAVOURITES_LIST_KEY"
    }
}
