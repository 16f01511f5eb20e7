/*
 * Shows a dialog that lists items with their combined cost and buys them all at once when the
 * stored funds cover it. setItems must be called before the dialog is shown, because
 * onCreateDialog reads itemsToBuy and totalCost. onCreateDialog inflates the layout and sets the
 * localized labels through updateStrings, which ends in updateFunds; it then fills the list.
 * Buying marks each item in mainApp.db. With too few funds it opens BuyCoinsDialog and refreshes
 * the funds text when that closes. Every dismissal notifies the optional close listener.
 */
package ai.developer.minesweeper.dialogs

import ai.developer.minesweeper.MainApp
import ai.developer.minesweeper.R
import ai.developer.minesweeper.adapters.ListAdapter
import ai.developer.minesweeper.adapters.ListBuyItem
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class BuyAllNeeded : DialogFragment() {
    private lateinit var mainApp: MainApp
    private lateinit var rootView : View
    private lateinit var updatedContext: Context
    private lateinit var prefs : SharedPreferences
    private lateinit var itemsToBuy : List<ListBuyItem>
    private lateinit var listItems: RecyclerView
    private var closeListener: DialogCloseListener? = null

    /**
     * Becomes true only on a completed purchase and stays false after Back, so code reacting to
     * the close can tell the two apart.
     */
    var bought = false

    /**
     * Starts at 0 and is never reset, so each setItems call adds its costs on top of any earlier
     * total.
     */
    var totalCost = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The items and the close listener are not kept when the system re-creates the dialog,
        // so a restored one closes; pressing start again shows it anew.
        if (savedInstanceState != null) { showsDialog = false; dismiss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater: LayoutInflater = requireActivity().layoutInflater;
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        rootView = inflater.inflate(R.layout.dialog_buy_all_needed, null)
        builder.setView(rootView)

        prefs = requireActivity().application.getSharedPreferences("settings", Context.MODE_PRIVATE)
        mainApp = requireActivity().application as MainApp

        val dialog: AlertDialog = builder.create()

        rootView.findViewById<Button>(R.id.btn_buy_items).setOnClickListener { buyCallback() }
        rootView.findViewById<Button>(R.id.btn_buy_items_cancel).setOnClickListener { dismiss() }

        updateStrings()

        rootView.findViewById<TextView>(R.id.tv_list_total_number).text = "$totalCost \uD83D\uDCB0"

        listItems = rootView.findViewById(R.id.recycle_list_buy)
        listItems.layoutManager = LinearLayoutManager(context)
        listItems.adapter = ListAdapter(itemsToBuy)

        return dialog
    }

    fun buyCallback(){
        val listAdapter = (listItems.adapter as ListAdapter)
        val items = listAdapter.items
        // The purchase goes through when funds equal the total too, e.g. funds 50 and total 50;
        // each listed item is passed to setItemIsBought with its own cost.
        if(mainApp.db.getFunds() >= totalCost) {
            for (item in items)
                mainApp.db.setItemIsBought(item.db, item.cost)
            bought = true
            dismiss()
        } else {
            // This dialog stays open underneath; when the coin dialog closes, updateFunds rereads
            // the funds so the info text and buy button switch if the player can now afford the
            // items.
            val newFragment = BuyCoinsDialog()
            newFragment.setDialogCloseListener(object : BuyCoinsDialog.DialogCloseListener{
                override fun handleDialogClose(dialog: DialogInterface) {
                    updateFunds()
                }
            })
            newFragment.show(parentFragmentManager, "BuyCoinsDialog")
            mainApp.sounds.playBack();
        }
    }

    fun setItems(items: List<ListBuyItem>) {
        itemsToBuy = items
        for(item in items)
            // Items costing 10 and 25 make totalCost 35.
            totalCost += item.cost
    }

    fun updateStrings() {
        val locale = prefs.getString("locale", "en")
        val newLocale = Locale(locale!!)
        // This changes the default locale for the whole process, not only for this dialog.
        Locale.setDefault(newLocale)

        val configuration = Configuration()
        configuration.setLocale(newLocale)
        // Strings are read through this context so they follow the saved "locale" setting rather
        // than the device language; updateFunds also reads it, so it must be set before
        // updateFunds first runs.
        updatedContext = requireActivity().createConfigurationContext(configuration)

        val list_total_tv = rootView.findViewById<TextView>(R.id.tv_list_total_number)
        val cancel_btn = rootView.findViewById<Button>(R.id.btn_buy_items_cancel)

        list_total_tv.text = updatedContext.getString(R.string.total)
        cancel_btn.text = updatedContext.getString(R.string.back)

        updateFunds()
    }

    fun updateFunds() {
        val buyit = rootView.findViewById<Button>(R.id.btn_buy_items)
        val funds_text = rootView.findViewById<TextView>(R.id.tv_list_info)

        val currentFunds = mainApp.db.getFunds()
        // With funds 120 and total 80, the exchange text gets "120" and "40" as its two arguments.
        if(currentFunds >= totalCost){
            val txt = updatedContext.getString(R.string.exchange, currentFunds.toString(), (currentFunds - totalCost).toString())
            funds_text.text = txt
            buyit.text = updatedContext.getText(R.string.buy_caps)
        } else {
            funds_text.text = updatedContext.getString(R.string.not_enough_funds)
            buyit.text = updatedContext.getString(R.string.buy_funds)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs on every dismissal, whether after a purchase or after Back.
        closeListener?.handleDialogClose(dialog)
    }

    fun setDialogCloseListener(listener: DialogCloseListener) {
        closeListener = listener
    }

    interface DialogCloseListener {
        fun handleDialogClose(dialog: DialogInterface)
    }
}
