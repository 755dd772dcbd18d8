/*
 * Holds the continuation token a paged response carries.
 */
package app.screenshot.model

data class PagingInfoDTO(val continuationToken: String?){
    override fun toString(): String {
        return "PagingInfoDTO(continuationToken=$continuationToken)"
    }
}
