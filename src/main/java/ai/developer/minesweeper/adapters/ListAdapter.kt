/*
 * Shows a fixed list of ListBuyItem entries in a RecyclerView. Each ViewHolder looks up its
 * caption and number views once, when it is created, and onBindViewHolder fills them from the item
 * at that position.
 */
package ai.developer.minesweeper.adapters

import ai.developer.minesweeper.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ListAdapter(val items: List<ListBuyItem>):
    RecyclerView.Adapter<ListAdapter.ViewHolder>() {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val caption: TextView = view.findViewById(R.id.tv_list_item_buy_caption)
        val number: TextView = view.findViewById(R.id.tv_list_item_buy_number)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_buy_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.caption.text = item.caption
        // The cost is followed by a space and an emoji written as a UTF-16 surrogate pair.
        holder.number.text = "${item.cost} \uD83D\uDCB0"

    }

    override fun getItemCount() = items.size
}
