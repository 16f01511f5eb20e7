package ai.developer.minesweeper

import ai.developer.minesweeper.db.Database
import ai.developer.minesweeper.ranking.UserScoresFragment
import ai.developer.minesweeper.ranking.WorldScoresFragment
import ai.developer.minesweeper.ranking.requests.RemoveGames

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Shows the player's own and the world scores in two tabs, and removes the scores of the selected
 * tab.
 */
class RankingActivity : AppCompatActivity() {

    // Variables to save user configuration
    lateinit var prefs: SharedPreferences

    // Variables to save ranking instances and update it
    private var userScoresFragment: UserScoresFragment? = null
    /**
     * Set when the adapter creates the fragment or finds it restored, and null until then, so
     * calls on them use ?.
     */
    private var worldScoresFragment: WorldScoresFragment? = null
    lateinit var db: Database

    lateinit var viewPager: ViewPager2
    lateinit var tabLayout: TabLayout

    lateinit var toastConfirmText: String
    lateinit var toastCancelText: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_ranking_main)

        // Initialice variables
        db = (applicationContext as MainApp).db
        viewPager = findViewById(R.id.view_pager)
        tabLayout = findViewById(R.id.tab_layout)
        viewPager.adapter = object : FragmentStateAdapter(this) {
            // Page 0 is the user's scores and page 1 the world scores; the same indices are used
            // by the tab titles, the remove button and updateStrings.
            override fun getItemCount(): Int = 2
            override fun createFragment(position: Int): Fragment {
                return if (position == 0) {
                    UserScoresFragment().also { userScoresFragment = it }
                } else {
                    WorldScoresFragment().also { worldScoresFragment = it }
                }
            }
        }
        // After a re-creation the adapter finds its restored fragments by tag and creates none.
        userScoresFragment = supportFragmentManager.findFragmentByTag("f0") as UserScoresFragment?
        worldScoresFragment = supportFragmentManager.findFragmentByTag("f1") as WorldScoresFragment?
        val removeScoresBtn: Button = findViewById(R.id.btn_remove_scores)
        removeScoresBtn.setOnClickListener {
            // The page shown when the button is pressed decides which scores are removed.
            if (viewPager.currentItem == 0) {
                // Remove user Scores
                db.removeUserScores()
                userScoresFragment?.clearGames()
            } else if (viewPager.currentItem == 1) {
                // Remove global scores (only user scores)
                lifecycleScope.launch {
                    // Device credentials live in the "app" file, separate from the "settings" file
                    // held in the field this local shadows.
                    val prefs = this@RankingActivity.getSharedPreferences("app", Context.MODE_PRIVATE)
                    val deviceId = prefs.getString("deviceId", null)
                    val pass = prefs.getString("pass", null)
                    // If either credential is missing, nothing is sent and no toast is shown.
                    if (deviceId != null && pass != null) {
                        lifecycleScope.launch {
                            val requestConfirmed = RemoveGames(deviceId, pass, prefs).execute(0)
                            if (requestConfirmed) {
                                // Request confirmed, remove list
                                worldScoresFragment?.removeUserGames()
                                // Display toast
                                Toast.makeText(this@RankingActivity, toastConfirmText, Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this@RankingActivity, toastCancelText, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }

        // Initialice preferences
        prefs = application.getSharedPreferences("settings", MODE_PRIVATE)

        // Connect ViewPage with TabLayout
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = if (position == 0) "My Scores" else "World Scores"
        }.attach()

        // Setup on page selected listener to update removeBTN text
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The remove button's label depends on the selected page, so it is rebuilt on
                // every page change.
                updateStrings()
            }
        })

        // Initial english and language configuration will be got here
        updateStrings()
    }

    fun updateStrings() {
        // Locale change
        val localeCode: String? = prefs.getString("locale", "en")
        val locale = Locale(localeCode)
        Locale.setDefault(locale)

        val newContext = createConfigurationContext(Configuration().apply {
            setLocale(locale)
        })

        // The tabs may not exist yet, so both are null-checked before use.
        val userTab = tabLayout.getTabAt(0)
        val worldTab = tabLayout.getTabAt(1)
        val removeScoresBtn = findViewById<Button>(R.id.btn_remove_scores)

        // Set tab layout text
        userTab?.text = newContext.getString(R.string.my_scores)
        worldTab?.text = newContext.getString(R.string.global_scores)

        // Set removeScoresBtn text
        if (viewPager.currentItem == 0) {
            removeScoresBtn.text = newContext.getString(R.string.remove_my_scores)
        } else {
            removeScoresBtn.text = newContext.getString(R.string.remove_global_scores)
        }

        // Cached in the current locale so the removal result toast matches the last language
        // applied.
        toastConfirmText = newContext.getString(R.string.removedConfirmed)
        toastCancelText = newContext.getString(R.string.removedError)
        setTitle(newContext.getString(R.string.app_name))
    }

    override fun onResume() {
        super.onResume()

        // This function is called in two ways:
        // 1. When the app (previously in background) is brought to the foreground.
        // 2. When Ranking Activity is reloaded or re-seen from selectNewGame.

        // Locale change
        prefs = application.getSharedPreferences("settings", MODE_PRIVATE)

        updateStrings()
    }
}
