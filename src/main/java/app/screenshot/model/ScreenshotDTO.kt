/*
 * Describes one screenshot record: identifiers, image URLs, game, size, view count, creation time
 * and deletion flags. Serializable lets instances travel inside Bundles or Intents. The two
 * private flags have no public getters, but as constructor properties of a data class they still
 * take part in equals, hashCode and copy. toString lists every field, private ones included, under
 * the prefix "DBScreenshotDTO".
 */
package app.screenshot.model

import java.io.Serializable

/**
 * Every String field is nullable, so a payload that omits a field yields null rather than failing;
 * the Int and Boolean fields are non-null.
 */
data class ScreenshotDTO(val id: Int,
                         val sid: String?,
                         val scid: String?,
                         val xuid: String?,
                         val small_image_url: String?,
                         val big_image_url: String?,
                         val source: String?,
                         val name: String?,
                         val auto_generated: Boolean,
                         val game: String?,
                         val game_id: Int,
                         val file_size: Int,
                         val created_at: String?,
                         val views: Int,
                         val user_deleted: Boolean,
                         private val system_deleted: Boolean,
                         private val featured: Boolean) : Serializable {

    /**
     * Prints both private flags, so logging is the only place system_deleted and featured appear
     * outside equality checks.
     */
    override fun toString(): String {
        return "DBScreenshotDTO(" +
                "id=$id, " +
                "sid=$sid, " +
                "scid=$scid, " +
                "xuid=$xuid, " +
                "small_image_url=$small_image_url, " +
                "big_image_url=$big_image_url, " +
                "source=$source, " +
                "name=$name, " +
                "auto_generated=$auto_generated, " +
                "game=$game, " +
                "game_id=$game_id, " +
                "file_size=$file_size, " +
                "created_at=$created_at, " +
                "views=$views, " +
                "user_deleted=$user_deleted, " +
                "system_deleted=$system_deleted, " +
                "featured=$featured" +
                ")"

    }
}
