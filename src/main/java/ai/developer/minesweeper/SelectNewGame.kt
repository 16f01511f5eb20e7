/*
 * Screen where the player picks a difficulty, a boundary and a game type from three pagers held by
 * SelectNewGameUIManager, then launches GameActivity. The start button reads the current page of
 * each pager, and any chosen boundary or game type that needs buying and is not yet recorded as
 * bought in the database goes into a BuyAllNeeded dialog. The game starts only once that dialog
 * closes with its bought flag set. The game runs through resultLauncher, and the settings it sends
 * back become the previous configuration shown by the UI manager. The broadcast receiver is set in
 * onResume and unset in onPause and onDestroy.
 */
package ai.developer.minesweeper

import ai.developer.minesweeper.adapters.ListBuyItem
import ai.developer.minesweeper.adapters.TextViewAdapter
import ai.developer.minesweeper.audio.Sounds
import ai.developer.minesweeper.db.Database
import ai.developer.minesweeper.dialogs.BuyAllNeeded
import ai.developer.minesweeper.grid.GameGridSettings
import ai.developer.minesweeper.tutorial.TutorialManager
import ai.developer.minesweeper.ui.manager.SelectNewGameUIManager

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class SelectNewGame : AppCompatActivity() {

    lateinit var UIManager: SelectNewGameUIManager
    lateinit var db: Database
    lateinit var mediaPlayer: Sounds
    lateinit var tutorialManager: TutorialManager

    /**
     * Null on a fresh start, so the UI manager is built with no previous configuration; it is
     * filled in only from a finished game's result.
     */
    var previousGameSettings: GameGridSettings? = null
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started.
     */
    val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val result_data = result.data
            if (result_data != null) {
                // Expects the game to return the settings it was played with under the "grid"
                // extra.
                val newGrids = result_data.getParcelableExtra<Parcelable>("grid") as GameGridSettings
                previousGameSettings = newGrids
                UIManager.setPreviousConfig(previousGameSettings!!)
            }
        }
    }

    /**
     * True until the first time the window gains focus, so text sizes are fitted only once.
     */
    var setNewTextSize = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_new_game)

        db = (applicationContext as MainApp).db
        mediaPlayer = (applicationContext as MainApp).sounds
        tutorialManager = TutorialManager(this)
        // Built before the start button's listener and the result callback, which both read its
        // pagers.
        UIManager = SelectNewGameUIManager(this, previousGameSettings)

        findViewById<TextView>(R.id.btn_start_game).setOnClickListener {


            // Each pager's current page index selects that item from its adapter, and the casts
            // assume the three adapters hold these enums.
            val diff = (UIManager.viewPagerDifficulty.adapter as TextViewAdapter).getItem(UIManager.viewPagerDifficulty.currentItem) as Difficulty
            val bound = (UIManager.viewPagerBoundary.adapter as TextViewAdapter).getItem(UIManager.viewPagerBoundary.currentItem) as Boundary
            val game = (UIManager.viewPagerTypeOfGame.adapter as TextViewAdapter).getItem(UIManager.viewPagerTypeOfGame.currentItem) as TypeOfGame


            val buyNeeded = ArrayList<ListBuyItem>()
            // For example, a boundary that requires buying and whose database key reads as not
            // bought is listed with its translated name and cost.
            if(bound.requiresBuy && !db.checkItemIsBought(bound.db)) {
                buyNeeded.add(ListBuyItem(UIManager.updatedContext.getString(bound.translation), bound.cost, bound.db))
            }
            if(game.requiresBuy && !db.checkItemIsBought(game.db)) {
                buyNeeded.add(ListBuyItem(UIManager.updatedContext.getString(game.translation), game.cost, game.db))
            }


            // With nothing left to buy the game starts at once; closing the dialog without buying
            // leaves this screen unchanged.
            if(buyNeeded.isNotEmpty()) {
                val buyDialog = BuyAllNeeded()
                buyDialog.setItems(buyNeeded)
                buyDialog.setDialogCloseListener(object: BuyAllNeeded.DialogCloseListener {
                    override fun handleDialogClose(dialog: DialogInterface) {
                        if(buyDialog.bought) {
                            startNewGame(diff, bound, game)
                        }
                    }
                })
                buyDialog.show(supportFragmentManager, "")
            } else {
                startNewGame(diff, bound, game)
            }

        }

        mediaPlayer.setPlayOnPageCallback(true)

        // Posting defers the tutorial to a later turn of the main thread's queue, after the views
        // set up in onCreate are attached.
        UIManager.viewPagerDifficulty.post {
            tutorialManager.startSelectGameTutorial(this)
        }
    }

    fun startNewGame(diff: Difficulty, boun: Boundary, tog: TypeOfGame) {

        var gameSettings: GameGridSettings
        // Custom games read mine counts and grid size from the input fields; an empty field takes
        // the lowest value its watcher allows. Other difficulties use the constructor that takes
        // no counts.
        if (diff == Difficulty.CUSTOM) {
            val minCount = findViewById<TextView>(R.id.number_of_mines).text.toString().toIntOrNull() ?: 0
            val doubleBombs = findViewById<TextView>(R.id.number_of_double_mines).text.toString().toIntOrNull() ?: 0
            val gridWidth = findViewById<TextView>(R.id.grid_width).text.toString().toIntOrNull() ?: 5
            val gridHeight = findViewById<TextView>(R.id.grid_height).text.toString().toIntOrNull() ?: 5
            gameSettings = GameGridSettings(diff, minCount, doubleBombs, gridWidth, gridHeight, boun, tog, null)
        } else {
            // Game types are compared by name. MIXED_BOMBS sets both flags, DOUBLE_BOMBS only the
            // second, and every other type only the first.
            if (tog.name == TypeOfGame.MIXED_BOMBS.name) {
                gameSettings = GameGridSettings(diff, boun, tog, true, true)
            } else if (tog.name == TypeOfGame.DOUBLE_BOMBS.name) {
                gameSettings = GameGridSettings(diff, boun, tog, false, true)
            } else {
                gameSettings = GameGridSettings(diff, boun, tog, true, false)
            }
        }

        val newGame = GameActivity.newIntent(this, gameSettings)
        // The new-game sound plays just before the game activity is launched.
        mediaPlayer.playNewGame()
        resultLauncher.launch(newGame)
    }

    override fun onDestroy() {
        UIManager.unregisterOnPageChangeCallback()
        UIManager.unsetBroadcastReceiver(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        mediaPlayer.playBack()
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Set again on every resume because onPause unsets it; strings are refreshed so changes
        // made while away are shown.
        UIManager.setBroadcastReceiver(this)
        UIManager.updateStrings()
    }

    override fun onPause() {
        super.onPause()
        UIManager.unsetBroadcastReceiver(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if(hasFocus && setNewTextSize) {
            // Room left for pager text is the layout width minus both arrows, e.g. 600 − 2 × 60 =
            // 480 passed to each adapter.
            val width = findViewById<LinearLayout>(R.id.linearLayout_mapshape).width - (UIManager.leftArrow_boundary.width * 2)
            (UIManager.viewPagerTypeOfGame.adapter as TextViewAdapter).changeTextSize(width)
            (UIManager.viewPagerBoundary.adapter as TextViewAdapter).changeTextSize(width)
            (UIManager.viewPagerDifficulty.adapter as TextViewAdapter).changeTextSize(width)
            setNewTextSize = false
        }
    }

}
