package ai.developer.minesweeper.ranking

import ai.developer.minesweeper.R
import ai.developer.minesweeper.adapters.GameAdapter
import ai.developer.minesweeper.ranking.requests.RetrieveGames
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class WorldScoresFragment : Fragment() {
    private lateinit var adapter: GameAdapter
    private lateinit var recyclerView: RecyclerView
    var isEndOfList = false
    var isLoading = false
    var offset = 0
    val mutex = Mutex()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_scores, container, false)
        view.findViewById<TextView>(R.id.tv_header_difficulty).visibility = View.GONE
        recyclerView = view.findViewById(R.id.recycler_view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = GameAdapter(view.context, true)
        val layoutManager = LinearLayoutManager(context)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER

        // Pagination scroll listener
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (!isLoading && !isEndOfList) {
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                    val totalItemCount = layoutManager.itemCount
                    // Prefetches when the last visible item is within 10 of the end. For example,
                    // with 40 items and item 30 visible, 40 <= 40 triggers a load.
                    if (totalItemCount <= lastVisibleItemPosition + 10) {
                        // Load next page
                        lifecycleScope.launch {
                            // tryLock skips instead of waiting, so the many scroll events that
                            // arrive before isLoading turns true start at most one page request.
                            if (mutex.tryLock()) {
                                // Offset advances before the page is computed, so the first scroll
                                // load asks for page 1 (offset 40) and page 0 comes from the
                                // initial load unless it failed. For example, offset 80 gives page 2.
                                offset += 40
                                val page = offset / 40
                                getMoreItems(page)
                                mutex.unlock()
                            }
                        }
                    }
                }

            }
        })
        lifecycleScope.launch {
            if (mutex.tryLock()) {
                getMoreItems(0)
                mutex.unlock()
            }
        }
    }

    suspend fun getMoreItems(page: Int) {
        isLoading = true
        val loadingIndicator = view?.findViewById<ProgressBar>(R.id.loading_indicator) ?: return
        loadingIndicator.visibility = View.VISIBLE
        val sp = requireActivity().getSharedPreferences("app", Context.MODE_PRIVATE)
        val deviceId = sp.getString("deviceId", "") ?: ""
        val pass = sp.getString("pass", "") ?: ""
        // A null result hides the indicator and clears isLoading but leaves isEndOfList unset, and
        // steps offset back a page, so scrolling asks for the failed page again.
        val result = RetrieveGames(deviceId, pass, page, sp).execute(0) ?: let {
            offset = (page - 1) * 40
            isLoading = false
            loadingIndicator.visibility = View.GONE
            return
        }

        // Convert to the Game model
        val games = result.games.map {
            Game(0, it.points, it.difficulty, it.time, it.mines, it.doubleMines, it.width, it.height,
                it.stopPowerUsed, it.discoveryPowerUsed, it.recoverLifeUsed, it.date, it.isFromUser, it.comment )
        }
        // When you get fewer than 40 results then end of results
        if (games.size < 40) {
            isEndOfList = true
        }
        adapter.addGames(games)
        loadingIndicator.visibility = View.GONE
        isLoading = false
    }

    fun removeUserGames() {
        adapter.removeUserGames()
    }
}
