/*
 * Shows the user's saved games in a paged list whose order follows clickable column headers. The
 * database is opened on attach. Each new view gets a fresh GameAdapter, loads the first page from
 * offset 0, and pulls more pages as scrolling nears the end. A header click cycles its column
 * through ascending, descending and unsorted in sortOrders, then clears the list and reloads from
 * the first row.
 */
package ai.developer.minesweeper.ranking

import ai.developer.minesweeper.R
import ai.developer.minesweeper.adapters.GameAdapter
import ai.developer.minesweeper.db.Database
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class UserScoresFragment : Fragment() {
    lateinit var adapter: GameAdapter
    lateinit var db: Database
    /**
     * Index of the first row asked of the database on the next query; set back to 0 whenever the
     * list restarts.
     */
    var offset = 0

    private lateinit var recyclerView: RecyclerView
    /**
     * Column name to direction ("ASC" or "DESC") and a flag that is always true here; an absent
     * column is unsorted. Being a linked map, it keeps columns in the order they were added.
     */
    val sortOrders = linkedMapOf<String, Pair<String, Boolean>>()
    /**
     * Header position to the column name used as a sortOrders key; positions match the order of
     * columnTextViews.
     */
    private val columnNames = mapOf(
        0 to "points",
        1 to "difficulty",
        2 to "time",
        3 to "mines",
        4 to "doubleMines",
        5 to "powersUsed",
        6 to "date"
    )

    var columnTextViews = mutableListOf<TextView>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Opened here so it is ready before onViewCreated runs its first query.
        db = Database(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_user_scores, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        return view;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);

        adapter = GameAdapter(view.context, false)
        // A new view starts from the first rows, with header views of its own.
        offset = 0
        columnTextViews.clear()

        val context = this.context
        val layoutManager = LinearLayoutManager(context)


        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                val totalItemCount = layoutManager.itemCount

                // Loads more when within 10 rows of the end. offset moves past the rows already
                // shown before the query, so that the next page is requested.
                if (lastVisibleItemPosition + 10 >= totalItemCount) {
                    offset = adapter.itemCount
                    adapter.addGames(db.getUserScores(offset, sortOrders))
                }
            }
        })

        // First page, queried with the current sortOrders.
        adapter.addGames(db.getUserScores(offset, sortOrders))
        setOrdering(view);
    }

    /**
     * Height of the first laid-out row; this needs at least one row on screen, since getChildAt(0)
     * has nothing to return otherwise.
     */
    fun getItemHeight(): Int {
        return recyclerView.getChildAt(0).height
    }

    fun setOrdering(view: View) {
        val tableHeader = view.findViewById<View>(R.id.item_table_header)

        // The check stops the headers being added twice; onViewCreated empties the list so a new
        // view's headers take the place of the old ones.
        if (columnTextViews.isEmpty()) {
            columnTextViews.addAll(
                0, listOf<TextView>(
                    tableHeader.findViewById(R.id.tv_header_score),
                    tableHeader.findViewById(R.id.tv_header_difficulty),
                    tableHeader.findViewById(R.id.tv_header_time),
                    tableHeader.findViewById(R.id.tv_header_mines),
                    tableHeader.findViewById(R.id.tv_header_double_mines),
                    tableHeader.findViewById(R.id.tv_header_powers_used),
                    tableHeader.findViewById(R.id.tv_header_date)
                )
            )
        }

        // Each header passes its own index, which is also its key in columnNames.
        columnTextViews.forEachIndexed { index, textView ->
            textView.setOnClickListener { toggleSortOrder(index) }
        }
    }

    private fun toggleSortOrder(column: Int) {
        // Indices not in columnNames are ignored.
        val columnName = columnNames[column] ?: return
        val currentOrder = sortOrders[columnName]
        val textView = columnTextViews[column]

        // Cycle: unsorted → ASC with ↑ added, ASC → DESC with ↓, DESC → unsorted. For example
        // "Time ↑" splits to "Time" and becomes "Time ↓".
        if (currentOrder?.first == "ASC") {
            sortOrders[columnName] = Pair("DESC", true)
            textView.text = "${textView.text.split(" ")[0]} ↓"
        } else if (currentOrder?.first == "DESC") {
            sortOrders.remove(columnName)
            textView.text = "${textView.text.split(" ")[0]}"
        } else {
            sortOrders[columnName] = Pair("ASC", true)
            textView.text = "${textView.text} ↑"
        }

        // Any change of order reloads from the first row.
        refreshData()
    }

    private fun refreshData() {
        // Resetting offset and clearing first keeps rows loaded under the old order out of the new
        // list.
        offset = 0
        adapter.clearGames()
        adapter.addGames(db.getUserScores(offset, sortOrders))
    }

    /**
     * Empties the list without reloading; offset is left as it is.
     */
    fun clearGames() {
        adapter.clearGames()
    }

}
