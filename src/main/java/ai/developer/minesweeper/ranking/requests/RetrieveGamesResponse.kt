/*
 * Holds one parsed page of games together with a count returned by the server.
 */
package ai.developer.minesweeper.ranking.requests

data class RetrieveGamesResponse(
    val games: List<GameResponseDataClass>,
    val num: Int
)
