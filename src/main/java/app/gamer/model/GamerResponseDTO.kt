/*
 * Response envelope for the profile lookup, whose success and error fields GamerRepository checks.
 */
package app.gamer.model

data class GamerResponseDTO (
        val success: Boolean = false,
        val error: String? = null,
        val gamer: GamerDTO? = null
)
