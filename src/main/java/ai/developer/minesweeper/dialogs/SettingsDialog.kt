/*
 * Builds a dialog that either asks whether to leave a running game or shows the options screen,
 * chosen by isPlaying before creation. It stores sound, vibration and language choices in the
 * "settings" preferences and buys power items from stored funds. onCreateDialog inflates the
 * layout and wires listeners; when shown, the dialog captures its buttons and applies the saved
 * language. Language changes build a localized context that updateDialogTexts reads to relabel
 * titles, buttons and counts, and a local broadcast announces them. Answers reach the caller
 * through listener.
 */
package ai.developer.minesweeper.dialogs

import ai.developer.minesweeper.Items
import ai.developer.minesweeper.MainApp
import ai.developer.minesweeper.R
import ai.developer.minesweeper.audio.Sounds
import ai.developer.minesweeper.services.VibrationHandler
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Locale

class SettingsDialog : DialogFragment() {
	/**
	 * Context carrying the chosen locale; every relabel reads strings through it, so texts change
	 * without recreating the activity. It starts as the fragment's context and is replaced by
	 * setLocale.
	 */
	private lateinit var updatedContext: Context
	private lateinit var rootView: View
	private lateinit var prefs: SharedPreferences
	private var positiveButton: Button? = null
	private var negativeButton: Button? = null
	lateinit var mainApp: MainApp
	lateinit var vibration: VibrationHandler
	lateinit var sounds: Sounds
	/**
	 * Updated only by the sound switch; the vibration switch reads it to pick which click sound to
	 * play.
	 */
	var soundOn: Boolean = true
	/**
	 * Must be set before the dialog is created, because onCreateDialog picks title and buttons
	 * from it; updateDialogTexts reads it again when relabelling.
	 */
	var isPlaying = false
	/**
	 * Sent through LocalBroadcastManager after each language change.
	 */
	val intent = Intent("settingsChanged")

	interface DialogResponse {
		fun onDialogResponse(response: Boolean)
	}

	/**
	 * Receives true only from Yes in leave mode; No, Back and cancelling all report false.
	 */
	var listener: DialogResponse? = null

	fun setIsPlaying(isPlaying: Boolean) {
		this.isPlaying = isPlaying
	}

	/**
	 * Walks the services ActivityManager reports and returns true on the first whose class name
	 * matches.
	 */
	fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
		val manager = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
		for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.name == service.service.className) {
				return true
			}
		}
		return false
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(activity)
		val inflater = requireActivity().layoutInflater
		rootView = inflater.inflate(R.layout.dialog_options, null)
		builder.setView(rootView)
		updatedContext = requireContext()
		// Same preference file setInitialLanguage reads; this class uses the keys "sound",
		// "vibrate" and "locale".
		prefs = requireActivity().application.getSharedPreferences("settings", Context.MODE_PRIVATE)
		mainApp = requireActivity().application as MainApp
		vibration = mainApp.vibration
		val switchSound = rootView.findViewById<Switch>(R.id.switch_sound)
		val switchVibration = rootView.findViewById<Switch>(R.id.switch_vibration)
		val englishTextView: TextView = rootView.findViewById(R.id.tv_english)
		val spanishTextView: TextView = rootView.findViewById(R.id.tv_spanish)
		val frenchTextView: TextView = rootView.findViewById(R.id.tv_french)
		val italianTextView: TextView = rootView.findViewById(R.id.tv_italian)
		val germanTextView: TextView = rootView.findViewById(R.id.tv_german)
		val koreanTextView: TextView = rootView.findViewById(R.id.tv_korean)
		val japaneseTextView: TextView = rootView.findViewById(R.id.tv_japanese)
		val chineseTextView: TextView = rootView.findViewById(R.id.tv_chinese)
		val arabicTextView: TextView = rootView.findViewById(R.id.tv_arabic)
		val russianTextView: TextView = rootView.findViewById(R.id.tv_russian)
		// One listener serves every language view; changeLanguage tells them apart by view id.
		val languageSelectedListener = View.OnClickListener { view ->
			changeLanguage(view as TextView)
		}
		englishTextView.setOnClickListener(languageSelectedListener)
		spanishTextView.setOnClickListener(languageSelectedListener)
		frenchTextView.setOnClickListener(languageSelectedListener)
		italianTextView.setOnClickListener(languageSelectedListener)
		germanTextView.setOnClickListener(languageSelectedListener)
		koreanTextView.setOnClickListener(languageSelectedListener)
		japaneseTextView.setOnClickListener(languageSelectedListener)
		chineseTextView.setOnClickListener(languageSelectedListener)
		arabicTextView.setOnClickListener(languageSelectedListener)
		russianTextView.setOnClickListener(languageSelectedListener)
		sounds = mainApp.sounds
		// The stored state is applied before the listener is attached, so restoring it plays no
		// sound and writes nothing.
		switchSound.setChecked(prefs.getBoolean("sound", true))
		// Persists the choice and sets sounds.sound before playing, so turning sound on plays
		// playNext and turning it off plays playBack.
		switchSound?.setOnCheckedChangeListener{ _, isChecked ->
			soundOn = isChecked
			prefs.edit().putBoolean("sound", soundOn).apply()
			sounds.sound = soundOn
			if (soundOn) { sounds.playNext() }
			else { sounds.playBack() }
		}
		switchVibration.setChecked(prefs.getBoolean("vibrate", true))
		// Only the handler's flag changes here; the click sound depends on soundOn.
		switchVibration?.setOnCheckedChangeListener{ _, isChecked ->
			vibration.isVibrationActive = isChecked
			if (soundOn) { sounds.playNext() }
			else { sounds.playBack() }
		}
		val title = rootView.findViewById<TextView>(R.id.title_settings)

		// In leave mode Yes reports true and No dismisses and reports false; otherwise a single
		// Back button dismisses and reports false.
		if (isPlaying) {
			title.setText(R.string.leave)
			builder.setView(rootView)
				.setPositiveButton(R.string.yes) { _, _ ->
					sounds.playNext()
					listener?.onDialogResponse(true)
				}
			builder.setNegativeButton(R.string.no) { dialog, _ ->
				sounds.playBack()
				dialog.dismiss()
				listener?.onDialogResponse(false)
			}
		} else {
			title.setText(R.string.options)
			builder.setView(rootView)
				.setPositiveButton(R.string.back) { dialog, _ ->
					sounds.playBack()
					dialog.dismiss()
					listener?.onDialogResponse(false)
				}
		}
		val createdDialog = builder.create()
		// Buttons exist only once the dialog is shown, and updateDialogTexts finds its views
		// through the dialog, so the saved language is applied here rather than during creation.
		createdDialog.setOnShowListener { _ ->
			positiveButton = createdDialog.getButton(AlertDialog.BUTTON_POSITIVE)
			negativeButton = if (isPlaying) { createdDialog.getButton(AlertDialog.BUTTON_NEGATIVE) } else { null }
				setInitialLanguage()
		}
		// Each button buys one unit of its item.
		rootView.findViewById<ImageButton>(R.id.btn_options_stopPower_buy).setOnClickListener {
			buyItem(Items.STOP_POWER_USED) }
		rootView.findViewById<ImageButton>(R.id.btn_options_discoveryPower_buy).setOnClickListener {
			buyItem(Items.DISCOVERY_POWER_USED) }
		rootView.findViewById<ImageButton>(R.id.btn_options_recoveryPower_buy).setOnClickListener {
			buyItem(Items.RECOVERY_LIFE_USED) }
		return createdDialog
	}

	/** Closing either dialog with the back key answers as No and Back do. */
	override fun onCancel(dialog: DialogInterface) {
		super.onCancel(dialog)
		listener?.onDialogResponse(false)
	}

	/**
	 * Funds equal to the price are enough. With funds 100 and price 30, a transaction of -30 is
	 * recorded under the item's name and the power count rises by 1. Short of funds,
	 * BuyCoinsDialog opens and the funds header is refreshed when it closes.
	 */
	fun buyItem(item: Items) {
		if (mainApp.db.getFunds() >= item.price) {
			mainApp.db.setTransaction(item.name, -item.price)
			mainApp.db.setPowerTransaction(item, 1)
			updateDialogTexts()
			sounds.playCash()
		} else {
			val buyDialogFragment = BuyCoinsDialog()
			sounds.playBack()
			buyDialogFragment.show(requireActivity().supportFragmentManager, "buyCoins")
			buyDialogFragment.setDialogCloseListener(object : BuyCoinsDialog.DialogCloseListener{
				override fun handleDialogClose(dialog: DialogInterface) { updateFunds() }
			})
		}
	}

	/**
	 * Any id not listed, including English, maps to "en". Then the locale is applied and stored,
	 * the view highlighted and the change broadcast.
	 */
	fun changeLanguage(view: View){
		val locale = when (view.id) {
			R.id.tv_spanish -> { "es" }
			R.id.tv_french -> { "fr" }
			R.id.tv_italian -> { "it" }
			R.id.tv_german -> { "de" }
			R.id.tv_korean -> { "ko" }
			R.id.tv_japanese -> { "ja" }
			R.id.tv_chinese -> { "zh" }
			R.id.tv_arabic -> { "ar" }
			R.id.tv_russian -> { "ru" }
			else -> { "en" }
		}
		setLocale(locale)
		updateLanguageSelection(view as TextView)
		LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
		sounds.playNext()
	}

	/**
	 * Sets the default locale and builds a context from a fresh Configuration holding only that
	 * locale. The code is saved under "locale" so setInitialLanguage restores it. The !! throws if
	 * the fragment is detached.
	 */
	fun setLocale(lang: String) {
		val locale = Locale(lang)
		Locale.setDefault(locale)
		val config = Configuration()
		config.setLocale(locale)
		updatedContext = context?.createConfigurationContext(config)!!
		prefs.edit().putString("locale", lang).apply()
	}

	/**
	 * Defaults to "en" when nothing is stored; a stored code not listed below highlights English.
	 */
	fun setInitialLanguage() {
		val prefs = requireActivity().application.getSharedPreferences("settings", Context.MODE_PRIVATE)
		val locale = prefs.getString("locale", "en")!!
		setLocale(locale)
		val selectedLocaleTextView: TextView = when (locale) {
			"es" -> rootView.findViewById(R.id.tv_spanish)
			"fr" -> rootView.findViewById(R.id.tv_french)
			"it" -> rootView.findViewById(R.id.tv_italian)
			"de" -> rootView.findViewById(R.id.tv_german)
			"ko" -> rootView.findViewById(R.id.tv_korean)
			"ja" -> rootView.findViewById(R.id.tv_japanese)
			"zh" -> rootView.findViewById(R.id.tv_chinese)
			"ar" -> rootView.findViewById(R.id.tv_arabic)
			"ru" -> rootView.findViewById(R.id.tv_russian)
			else -> rootView.findViewById(R.id.tv_english)
		}
		updateLanguageSelection(selectedLocaleTextView)
	}

	/**
	 * Expects language_options to hold LinearLayouts whose children are all TextViews, otherwise
	 * the casts throw. Every option is dimmed to alpha 0.3, black and 20sp, then the selected one
	 * is raised to full alpha and 26sp.
	 */
	private fun updateLanguageSelection(selectedTextView: TextView) {
		val languageOptionsContainer = rootView.findViewById<LinearLayout>(R.id.language_options)
		for (i in 0 until languageOptionsContainer.childCount) {
			val languageOption = languageOptionsContainer.getChildAt(i) as LinearLayout
			for (i in 0 until languageOption.childCount) {
				val languageOptionItem = languageOption.getChildAt(i) as TextView
				languageOptionItem.alpha = 0.3f
				languageOptionItem.setTextColor(Color.BLACK)
				languageOptionItem.textSize = 20f
			}
		}
		selectedTextView.alpha = 1.0f
		selectedTextView.textSize = 26f
		// Relabelling follows, so the highlight and the texts change together.
		updateDialogTexts()
	}

	fun updateDialogTexts() {
		// Views are looked up through dialog, not rootView, so before the dialog exists every
		// lookup is null and the safe calls skip it.
		val titleTextView = this@SettingsDialog.dialog?.findViewById<TextView>(R.id.title_settings)
		val titleSoundTextView = this@SettingsDialog.dialog?.findViewById<TextView>(R.id.tv_sound)
		val titleVibrationTextView = this@SettingsDialog.dialog?.findViewById<TextView>(R.id.tv_vibration)
		val titleLanguageTextView = this@SettingsDialog.dialog?.findViewById<TextView>(R.id.tv_language)
		val stopPowerTextView = this@SettingsDialog.dialog?.findViewById<TextView>(R.id.tv_stopPower_count)
		val discoveryPowerTextView = this@SettingsDialog.dialog?.findViewById<TextView>(R.id.tv_stopDiscovery_count)
		val recoveryPowerTextView = this@SettingsDialog.dialog?.findViewById<TextView>(R.id.tv_stopRecovery_count)
		if (isPlaying) { titleTextView?.text = updatedContext.getString(R.string.leave) }
		else { titleTextView?.text = updatedContext.getString(R.string.options) }
		titleSoundTextView?.text = updatedContext.getString(R.string.sound)
		titleVibrationTextView?.text = updatedContext.getString(R.string.vibrate)
		titleLanguageTextView?.text = updatedContext.getString(R.string.language)
		// Counts are keyed by item name; a missing key shows as "null".
		val items: MutableMap<String, Int> = mainApp.db.getPowers()
		stopPowerTextView?.text = items["STOP_POWER_USED"].toString()
		discoveryPowerTextView?.text = items["DISCOVERY_POWER_USED"].toString()
		recoveryPowerTextView?.text = items["RECOVERY_LIFE_USED"].toString()
		// Buttons stay null until the show listener runs, so early calls leave them unlabelled.
		if (positiveButton != null) {
			if (isPlaying) { positiveButton?.text = updatedContext.getString(R.string.yes) }
			else { positiveButton?.text = updatedContext.getString(R.string.back) }
		}
		if (isPlaying) {
			if (negativeButton != null) { negativeButton?.text = updatedContext.getString(R.string.no) }
		}
		updateFunds()
	}

	/**
	 * Uses rootView, so it works before the dialog is shown; the funds are formatted into the
	 * special_powers string.
	 */
	fun updateFunds() {
		val title = rootView.findViewById<TextView>(R.id.title_items)
		title.text = updatedContext.getString(R.string.special_powers, mainApp.db.getFunds().toString())
	}
}
