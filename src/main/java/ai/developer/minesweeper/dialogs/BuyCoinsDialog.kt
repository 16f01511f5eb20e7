/*
 * Shows a coin-shop dialog whose buttons start either a billing purchase or a rewarded ad, and
 * keeps a label with the current coin balance up to date. onCreateDialog inflates the layout and
 * wires the buttons. Once the dialog is shown, updateStrings relabels everything in the saved
 * locale and sets updatedContext, which updateFunds needs. Two local broadcast receivers refresh
 * the balance: one listens for "BuyCoins", and the other listens for an activity-specific ad-shown
 * action and also records the ad reward. A flag tracks registration, so attach, resume, pause and
 * destroy can call set and unset repeatedly without registering twice.
 */
package ai.developer.minesweeper.dialogs

import ai.developer.minesweeper.BuyItems
import ai.developer.minesweeper.MainApp
import ai.developer.minesweeper.R
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Locale

class BuyCoinsDialog : DialogFragment() {
    private lateinit var positiveButton: Button
    private var closeListener: DialogCloseListener? = null
    private lateinit var prefs: SharedPreferences
    private lateinit var rootView: View
    private lateinit var mainApp: MainApp
    /**
     * Set only by updateStrings, so updateFunds must not run before the dialog's show listener has
     * fired.
     */
    private lateinit var updatedContext: Context

    var paidReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFunds()
        }
    }

    var paidByAdsReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Credits the ad reward as a COINS_PER_ADS transaction worth
            // BuyItems.COINS_PER_ADS.coins, then refreshes the label.
            mainApp.db.setTransaction("COINS_PER_ADS", BuyItems.COINS_PER_ADS.coins)
            updateFunds()
        }
    }

    var isBroadcastReceiverRegistered = false

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val inflater = requireActivity().layoutInflater
        rootView = inflater.inflate(R.layout.dialog_buy_coins, null)

        builder.setView(rootView)

        // The "settings" file supplies the "locale" key that updateStrings reads.
        prefs = requireActivity().application.getSharedPreferences("settings", Context.MODE_PRIVATE)

        mainApp = (requireActivity().application as MainApp)

        rootView.findViewById<Button>(R.id.btn_buy_small_pack).setOnClickListener {
            buyCallback(BuyItems.SMALL_PACK)
        }

        rootView.findViewById<Button>(R.id.btn_buy_medium_pack).setOnClickListener {
            buyCallback(BuyItems.MEDIUM_PACK)
        }

        rootView.findViewById<Button>(R.id.btn_buy_large_pack).setOnClickListener {
            buyCallback(BuyItems.LARGE_PACK)
        }

        rootView.findViewById<Button>(R.id.btn_add_per_coins).setOnClickListener {
            buyCallback(BuyItems.COINS_PER_ADS)
        }

        builder.setView(rootView)
            .setPositiveButton(R.string.back) { _, _ ->
                mainApp.sounds.playBack()
                dismiss()
            }
        val dialog = builder.create()
        // The positive button only exists once the dialog is shown, so it is fetched and
        // relabelled here rather than right after create().
        dialog.setOnShowListener {
            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            updateStrings()
        }

        return dialog
    }

    fun buyCallback(product: BuyItems) {
        mainApp.sounds.playCash()
        // Only the ad pack goes through the ad wrapper; every other item starts a billing flow by
        // its productID.
        if (product == BuyItems.COINS_PER_ADS) {
            mainApp.adWrapper_earncoins.showAd(requireActivity())
        } else {
            mainApp.billingManager.startPurchaseFlow(requireActivity(), product.productID)
        }
        // The purchase or ad reward arrives later through a broadcast, so this refresh shows the
        // balance as it stands before the reward.
        updateFunds()
    }

    fun updateStrings() {
        val lang = this.prefs.getString("locale", "en")
        // With no saved value the tag falls back to "en"; a saved "de" gives Locale("de"), and the
        // JVM default locale is changed for the whole process.
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        // A context built from this configuration resolves strings in the chosen language without
        // changing the activity's own resources.
        updatedContext = requireActivity().createConfigurationContext(config)

        val txtBuySmall: Button = rootView.findViewById(R.id.btn_buy_small_pack)
        val txtBuyMedium: Button = rootView.findViewById(R.id.btn_buy_medium_pack)
        val txtBuyLarge: Button = rootView.findViewById(R.id.btn_buy_large_pack)
        val txtBuyPerAds: Button = rootView.findViewById(R.id.btn_add_per_coins)

        txtBuySmall.text = updatedContext.getString(R.string.buy_small)
        txtBuyMedium.text = updatedContext.getString(R.string.buy_medium)
        txtBuyLarge.text = updatedContext.getString(R.string.buy_large)
        txtBuyPerAds.text = updatedContext.getString(R.string.add_per_coins)

        updateFunds()

        if (this::positiveButton.isInitialized) {
            positiveButton.text = updatedContext.getString(R.string.back)
        }
    }

    fun updateFunds() {
        val txtTotalFunds: TextView = rootView.findViewById(R.id.tv_total_funds)

        // The balance from the database is inserted as a string argument into the you_have_coins
        // format.
        txtTotalFunds.text = updatedContext.getString(R.string.you_have_coins, mainApp.db.getFunds().toString())
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        closeListener?.handleDialogClose(dialog)
    }

    fun setDialogCloseListener(listener: DialogCloseListener) {
        closeListener = listener
    }

    interface DialogCloseListener {
        fun handleDialogClose(dialog: DialogInterface)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        setBroadcastReceiver(context)
    }

    fun setBroadcastReceiver(context: Context) {
        // Both onAttach and onResume call this, so the flag keeps each receiver from being
        // registered twice.
        if (isBroadcastReceiverRegistered) {
            return
        }
        isBroadcastReceiverRegistered = true

        LocalBroadcastManager.getInstance(context)
            .registerReceiver(paidReceiver, IntentFilter("BuyCoins"))

        LocalBroadcastManager.getInstance(context)
            .registerReceiver(paidByAdsReceiver, IntentFilter(requireActivity().javaClass.name + "_ads_shown_earncoins"))
    }

    fun unsetBroadcastReceiver(context: Context) {
        // Returning early makes repeated unset calls harmless, since unregistering a receiver that
        // is not registered is skipped.
        if (!isBroadcastReceiverRegistered) {
            return
        }
        isBroadcastReceiverRegistered = false

        LocalBroadcastManager.getInstance(context).unregisterReceiver(paidReceiver)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(paidByAdsReceiver)
    }

    override fun onDestroy() {
        if (isBroadcastReceiverRegistered) {
            unsetBroadcastReceiver(requireActivity())
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        setBroadcastReceiver(requireActivity())
    }

    // Keep the receivers registered while a rewarded ad is on screen
    override fun onPause() {
        super.onPause()
        // Both flags are always evaluated, because `and` does not short-circuit. The receivers are
        // dropped only when neither ad is showing, and onResume registers them again.
        if (!mainApp.adWrapper_earncoins.isShowing and !mainApp.adWrapper_x2.isShowing) {
            unsetBroadcastReceiver(requireActivity())
        }
    }
}
