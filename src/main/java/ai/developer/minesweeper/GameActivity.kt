package ai.developer.minesweeper

import ai.developer.minesweeper.audio.Sounds
import ai.developer.minesweeper.db.Database
import ai.developer.minesweeper.grid.GameGridSettings
import ai.developer.minesweeper.grid.GridGenerator
import ai.developer.minesweeper.ranking.Game
import ai.developer.minesweeper.tutorial.TutorialManager
import ai.developer.minesweeper.ui.manager.GameUIManager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Window

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GameActivity : AppCompatActivity() {
    // Sound player
    lateinit var mediaPlayer: Sounds

    lateinit var db: Database

    // Global object for an application. This object is accessible during the whole lifetime of the application.
    lateinit var mainApp: MainApp

    // Settings for creating the grid of game
    lateinit var gridSettings: GameGridSettings

    // Tutorial manager
    lateinit var tutorialManager: TutorialManager

    // Coroutine variables to manage Coroutine Scope
    private val job = Job()
    /**
     * The Main dispatcher makes code after withContext resume on the UI thread. The job lets
     * onDestroy cancel everything launched here.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Handle the game UI
     */
    private lateinit var uiManager: GameUIManager

    /**
     * This is 1 for the first game after a finished one, and it goes up by one on every restart
     * without finishing.
     */
    public var attemps = 0

    public var elapsedTime = 0

    public var minesToOpen = 0

    public var doubleMinesToOpen = 0

    /**
     * The used counters reset only after a finished game, so retries of an unfinished game add to
     * them. totalFunds is never reset here.
     */
    public var totalFunds = 0
    public var coinsUsed = 0
    public var stopPowersUsed = 0
    public var discoveryPowersUsed = 0
    public var recoveryPowersUsed = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The title feature is requested before uiManager sets the layout, because window features
        // must be requested before content is added.
        supportActionBar?.hide()

        // get sound
        mediaPlayer = (applicationContext as MainApp).sounds

        // get database
        db = (applicationContext as MainApp).db

        // instance to manage tutorial
        tutorialManager = TutorialManager(this)

        // instance to handle the game UI
        uiManager = GameUIManager(this)

        //show loading indicator to generate the grid, data is shown when is ready
        uiManager.setLayout(true)

        // get the settings of grid game
        val extras: Bundle? = intent.extras
        if (extras != null) {
            // The "grid" key must match newIntent and returnData. gridSettings is read in
            // loadNewGame, so start this activity through newIntent.
            gridSettings = extras.get("grid") as GameGridSettings
        }

        // get global properties
        mainApp = applicationContext as MainApp

        // mainApp is set before the first game starts, and onPause reads it.
        loadNewGame()
    }

    /**
     * Method: loadNewGame
     * Load game layout and start the grid.
     * Using Coroutine you can call this method from the UI thread, but actually the grid is created on another thread so you can update the loader view at the same time.
     */
    fun loadNewGame(retryCount: Int = 0) {
        // Reset the counters after a finished game, otherwise count one more attempt
        if (uiManager.completionDialog.finished) {
            // Clearing the flag makes the next call without finishing count as a retry.
            uiManager.completionDialog.finished = false
            attemps = 1

            coinsUsed = 0
            stopPowersUsed = 0
            discoveryPowersUsed = 0
            recoveryPowersUsed = 0
        } else {
            attemps++
        }

        // show loading indicator to generate the grid, data is shown when is ready
        uiManager.setLayout(true)

        // Grid generation runs on the Default pool. The UI steps below run on Main only after it
        // completes, and they are skipped if the job was cancelled meanwhile.
        coroutineScope.launch {
            withContext(Dispatchers.Default) {
                // generate the grid off the main thread
                val generator = GridGenerator()
                generator.generateGrid(gridSettings)
            }

            // update ui for the new game
            uiManager.setLayout(false)

            // max mines
            minesToOpen = gridSettings.mines
            // Both counters go back to the full amounts from the settings at each new game.
            doubleMinesToOpen = gridSettings.doubleMines
            uiManager.updateMines(minesToOpen)
            uiManager.updateDoubleMines(doubleMinesToOpen)

            mediaPlayer.playNewGame()

            // render the grid of game with style classic
            val styleObject = Styles.CLASSIC.styleObject(this@GameActivity)
            uiManager.gridView.startGame(
                this@GameActivity,
                gridSettings,
                styleObject
            )

            // Run the tutorial once the button has been attached and laid out
            uiManager.btn_new_game.post {
                // data from the view is in the screen, we can call the tutorial to show the main buttons here
                tutorialManager.startGameTutorial(this@GameActivity)
            }

            // update timer info
            if (gridSettings.typeOfGame == TypeOfGame.LIMIT_TIME) {
                // The second flag is true only for LIMIT_TIME. Both branches require difficulty to
                // be set.
                uiManager.updateTimer(true, true, gridSettings.difficulty!!.counterTime)
            } else {
                uiManager.updateTimer(true, false, gridSettings.difficulty!!.counterTime)
            }

            // init the listener number disappear
            if (gridSettings.typeOfGame === TypeOfGame.NUMBERS_DISAPPEAR) {
                uiManager.updateTimerDissapearingNumbers()
            }
        }
    }


    /**
     * Method: showCompletionDialog
     * Shows the dialog with the totals of the finished game
     */
    fun showCompletionDialog(game: Game) {
        // The totals reflect elapsedTime and attemps as they are when the game ends.
        uiManager.completionDialog.setTotals(
            elapsedTime,
            attemps,
            gridSettings,
            uiManager.gridView.playerLost,
            game
        )
        uiManager.completionDialog.show(supportFragmentManager, "CompletionDialog")
    }

    public override fun onBackPressed() {
        // Back opens settings instead of closing the activity; returnData is the path that
        // finishes.
        uiManager.showSettings(true)
    }

    /**
     * Method: return results for the parent activity
     */
    fun returnData() {
        // Prepare data intent
        val returnData = Intent()
        returnData.putExtra("grid", gridSettings)
        // The result is set before super.onBackPressed finishes the activity, which bypasses the
        // override above.
        setResult(RESULT_OK, returnData)

        // Activity finished ok, return the data
        super.onBackPressed()
    }

    protected override fun onDestroy() {
        // unset broadcast receiver
        if (uiManager.isBroadcastReceiverRegistered) {
            // The flag check means this path unregisters the receiver at most once.
            uiManager.unsetBroadcastReceiver(this)
        }
        super.onDestroy()

        // Cancel the Coroutine scope not to leak operations when closing app
        job.cancel()
    }

    public override fun onResume() {
        super.onResume()

        // Register the receiver to handle messages on the broadcast
        uiManager.setBroadcastReceiver(this)
    }

    public override fun onPause() {
        super.onPause()

        // The receiver stays registered while either ad wrapper is showing.
        if (!mainApp.adWrapper_earncoins.isShowing and !mainApp.adWrapper_x2.isShowing) {
            // Unregister the receiver to not handle messages on the broadcast
            uiManager.unsetBroadcastReceiver(this)
        }
    }

    companion object {
        fun newIntent(context: Context, grid: GameGridSettings): Intent {
            val intent: Intent = Intent(context, GameActivity::class.java)
            intent.putExtra("grid", grid)
            return intent
        }
    }
}
