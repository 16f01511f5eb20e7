package ai.developer.minesweeper.ranking.requests

/**
 * Every endpoint appends a path to BASE_URL, so changing BASE_URL moves every call at once. BASE_URL
 * comes from the system property "minesweeper.ranking.url" when it is set.
 */
object ApiEndpoints {

    val BASE_URL: String = System.getProperty("minesweeper.ranking.url", "https://ranking.example/minesweeper")
    //Base url used for all calls
    val CREATE_USER = "$BASE_URL/user/create_new_user"
    //Url used to create new user
    val RECOVER_TOKEN = "$BASE_URL/user/login"
    //Url used to recover token
    val INSERT_GAME = "$BASE_URL/ranking/insert_game"
    //Url used to insert game
    val RETRIEVE_GAMES = "$BASE_URL/ranking/get_games"
    //Url used to recover the top games
    val DELETE_ALL_GAMES = "$BASE_URL/ranking/delete_games"
    //Url used to clear the top games history
    const val MAX_RETRIES = 3
    //Define the max retry of an url in case of connection failure
    const val MILISECONDS_TO_RETRY = 2000L
}
