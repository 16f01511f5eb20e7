package ai.developer.minesweeper.ranking.requests

/**
 * Every endpoint is a compile-time constant that appends a path to BASE_URL, so changing BASE_URL
 * moves every call at once.
 */
object ApiEndpoints {

    const val BASE_URL = "https://ranking.example/minesweeper/"
    //Base url used for all calls
    const val CREATE_USER = "$BASE_URL/user/create_new_user"
    //Url used to create new user
    const val RECOVER_TOKEN = "$BASE_URL/user/login"
    //Url used to recover token
    const val INSERT_GAME = "$BASE_URL/ranking/insert_game"
    //Url used to insert game
    const val RETRIEVE_GAMES = "$BASE_URL/ranking/get_games"
    //Url used to recover the top games
    const val DELETE_ALL_GAMES = "${ApiEndpoints.BASE_URL}/ranking/delete_games"
    //Url used to clear the top games history
    const val MAX_RETRIES = 3
    //Define the max retry of an url in case of connection failure
    const val MILISECONDS_TO_RETRY = 2000L
}
