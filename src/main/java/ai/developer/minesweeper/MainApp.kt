/*
 * Application subclass that builds the app-wide state when the process starts and receives billing
 * results. onCreate reads the "settings" preferences, picks a default language on first run, loads
 * sounds, starts ads and billing, binds the music service when enabled, opens the database,
 * creates a main-thread coroutine scope, registers the user when the "app" preferences hold no
 * token, binds the retry service and preloads interstitials. The order matters: the scope is
 * assigned before createUser launches on it. Purchase callbacks either persist the ad-removal flag
 * or credit coins and broadcast "BuyCoins".
 */
package ai.developer.minesweeper

import ai.developer.minesweeper.audio.MusicService
import ai.developer.minesweeper.audio.Sounds
import ai.developer.minesweeper.db.Database
import ai.developer.minesweeper.dialogs.SettingsDialog
import ai.developer.minesweeper.payments.PurchaseListener
import ai.developer.minesweeper.ranking.requests.CreateUser
import ai.developer.minesweeper.ranking.requests.RetryRequestsService
import ai.developer.minesweeper.services.MusicServiceManager
import ai.developer.minesweeper.services.RetryRequestsServiceManager
import ai.developer.minesweeper.services.VibrationHandler

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.MobileAds

import java.security.SecureRandom
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import unnamed.BillingManager
import unnamed.IntersticialAds

open class MainApp : Application(), PurchaseListener {

    /**
     * Runs on Dispatchers.Main and is assigned in onCreate before createUser, which launches its
     * registration calls on it.
     */
    lateinit var scope: CoroutineScope
    /**
     * Each manager keeps a bound flag that the start and stop methods below check, so repeated
     * calls neither bind twice nor unbind an unbound connection.
     */
    private val musicServiceManager = MusicServiceManager(this)
    private val retryRequestsServiceManager = RetryRequestsServiceManager(this)

    lateinit var db: Database
    lateinit var sounds: Sounds
    lateinit var settingsDialog: SettingsDialog
    lateinit var vibration: VibrationHandler

    //Billing
    lateinit var billingManager: BillingManager

    lateinit var prefs: SharedPreferences
    /**
     * Loaded from the "ads" preference in onCreate and set to true by a remove-ads purchase; while
     * true the newGame interstitial is not preloaded.
     */
    var hasRemovedAdds = false

    /**
     * Cancelled at the end of createUser and again in onTerminate if it is still active.
     */
    val job = Job()
    lateinit var deviceId: String

    //Variables idioma
    lateinit var appLocale: Locale


    override fun onCreate() {
        super.onCreate()

        //Cargamos sharedPreferences
        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)

        // Leer el idioma que el usuario ha configurado en su dispositivo
        appLocale = Resources.getSystem().configuration.locales[0]
        //Establece el idioma por defecto al primer inicio
        if (prefs.getString("locale", "") == "") {
            // A missing or empty "locale" counts as first run; because setDefaultLanguage writes
            // only supported languages, an unsupported device language leaves it empty and this
            // check runs again on every launch.
            setDefaultLanguage()
        }

        //Cargamos los sonidos
        sounds = Sounds()
        // Sounds are loaded here, but the on/off flag from preferences is applied further down.
        sounds.loadSounds(this)


        //Cargamos el SettingsDialog
        settingsDialog = SettingsDialog()

        //Cargamos AD Mod
        MobileAds.initialize(this) {}

        //Cargamos el billing necesario
        billingManager = BillingManager(this, this)

        //Cargamos la musica
        val music = prefs.getBoolean("music", true)
        if (music) {
            // The "music" preference defaults to true, so a fresh install binds the music service.
            startMusicService()
        }

        sounds.sound = prefs.getBoolean("sound", true)

        //Preparar db
        db = Database(this)

        //Cargamos la vibración
        vibration = VibrationHandler(this)

        //Coroutine scope principal
        scope = CoroutineScope(Dispatchers.Main)

        //Crear el usuario si no hay token
        val appPrefs = this.getSharedPreferences("app", Context.MODE_PRIVATE)
        val token = appPrefs.getString("token", "")
        // The token is read from the separate "app" preferences file, not from "settings".
        if (token == "") {
            createUser()
        }

        //Servicio de reintento de peticiones no enviadas
        this.startRequestsNotSendService()

        //Preparamos anuncios
        adWrapper_x2 = IntersticialAds(this, "x2", "ca-app-pub-0000000000000000/0000000001")
        adWrapper_earncoins =
            IntersticialAds(this, "earncoins", "ca-app-pub-0000000000000000/0000000002")
        adWrapper_newGame =
            IntersticialAds(this, "newGame", "ca-app-pub-0000000000000000/0000000002")

        //Load intersticial
        this.hasRemovedAdds = prefs.getBoolean("ads", false)
        // Only the newGame interstitial depends on the ad-removal purchase; the earncoins and x2
        // ones below are loaded in every case.
        if (!this.hasRemovedAdds) {
            adWrapper_newGame.loadAd()
        }

        adWrapper_earncoins.loadAd()
        adWrapper_x2.loadAd()

    }

    /**
     * Matches on the language code only: a device locale of Spanish (Mexico) has language "es",
     * which is in the list, so "es" is stored, while Portuguese ("pt") writes nothing.
     */
    fun setDefaultLanguage() {
        val listLanguages = getAvailableLanguages()

        //Si el idioma es soportado se establece el mismo idioma que el usuario tiene en su dispositivo en la app
        if (listLanguages.contains(appLocale.language)) {

            val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            editor.putString("locale", appLocale.language)
            editor.apply()
        }
    }


    fun getAvailableLanguages(): List<String> {
        return listOf("en", "es", "it", "fr", "de", "ar", "zh", "ru", "ja", "ko")
    }


    fun startMusicService() {
        // stopMusicService clears this flag after unbinding, so a later call binds again.
        if (!musicServiceManager.musicServiceBound) {
            val serviceIntent = Intent(this, MusicService::class.java)
            bindService(serviceIntent, musicServiceManager, Context.BIND_AUTO_CREATE)
        }
    }

    fun stopMusicService() {
        if (musicServiceManager.musicServiceBound) {
            unbindService(musicServiceManager)
            musicServiceManager.musicServiceBound = false
        }
    }

    /**
     * Same guard pattern as the music service, using the retry manager's own flag.
     */
    fun startRequestsNotSendService() {
        if (!retryRequestsServiceManager.requestsServiceBound) {
            val serviceIntent = Intent(this, RetryRequestsService::class.java)
            bindService(
                serviceIntent,
                retryRequestsServiceManager,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    fun stopRequestsNotSendService() {
        if (retryRequestsServiceManager.requestsServiceBound) {
            unbindService(retryRequestsServiceManager)
            retryRequestsServiceManager.requestsServiceBound = false
        }
    }

    /**
     * Releases both service bindings through the guarded stop methods, then cancels the job.
     */
    override fun onTerminate() {
        super.onTerminate()

        stopMusicService()
        stopRequestsNotSendService()
        if (!job.isCancelled) {
            job.cancel()
        }
    }

    /**
     * On first run a UUID device id and a generated password are saved with apply() before
     * CreateUser is launched with them; when a device id already exists but no token does, the
     * stored credentials are sent again, and nothing is sent if the stored password is null.
     */
    fun createUser() {
        val prefs = this.getSharedPreferences("app", Context.MODE_PRIVATE)
        val deviceId = prefs.getString("deviceId", null)
        val pass = prefs.getString("pass", null)
        if (deviceId == null) {
            val newDeviceId = UUID.randomUUID().toString()
            val newPass = generatePassword()
            val editor = prefs.edit()
            editor.putString("deviceId", newDeviceId)
            editor.putString("pass", newPass)
            editor.apply()

            scope.launch {
                CreateUser(newDeviceId, newPass, prefs).execute(0)
            }
        } else {
            scope.launch {
                pass?.let { CreateUser(deviceId, it, prefs).execute(0) }
            }

        }
        job.cancel()
    }


    /**
     * Builds 8 characters: one uppercase letter, one digit, one special character and five
     * lowercase letters, then shuffles them so the required classes are not always first, e.g.
     * "K7#qwert" may become "qw#eK7rt".
     */
    fun generatePassword(): String {
        val random = SecureRandom()
        val letters = "abcdefghijklmnopqrstuvwxyz".toUpperCase()
        val numbers = "0123456789"
        val specialChars = "!@#$%^&*()-_+=<>?/{}[]|:;"

        val password = StringBuilder()

        // Agregar al menos una letra
        password.append(letters[random.nextInt(letters.length)])
        // Agregar al menos un número
        password.append(numbers[random.nextInt(numbers.length)])
        // Agregar al menos un caracter especial
        password.append(specialChars[random.nextInt(specialChars.length)])

        // Generar caracteres adicionales aleatoriamente
        for (i in 0 until 5) {
            val char = "abcdefghijklmnopqrstuvwxyz"[random.nextInt("abcdefghijklmnopqrstuvwxyz".length)]
            password.append(char)
        }

        return password.toString().toList().shuffled().joinToString("")
    }

    override fun onPurchaseSuccess(purchase: Purchase) {
        val broadcast = Intent("BuyCoins")
        // Only the first product id of the purchase is compared; an id matching none of the
        // branches changes nothing.
        if (purchase.products[0] == BuyItems.REMOVE_ADS.productID) {
            hasRemovedAdds = true
            // Ad removal is stored but not broadcast; it takes effect through hasRemovedAdds and
            // the "ads" preference read on the next start.
            val editor = prefs.edit()
            editor.putBoolean("ads", true)
            editor.apply()

        } else if (purchase.products[0] == BuyItems.SMALL_PACK.productID) {
            // Each coin pack records a transaction named after the enum entry with its coin
            // amount, then sends the local "BuyCoins" broadcast so listeners can refresh the
            // balance.
            val db = Database(this)
            db.setTransaction(BuyItems.SMALL_PACK.name, BuyItems.SMALL_PACK.coins)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)

        } else if (purchase.products[0] == BuyItems.MEDIUM_PACK.productID) {
            val db = Database(this)
            db.setTransaction(BuyItems.MEDIUM_PACK.name, BuyItems.MEDIUM_PACK.coins)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)

        } else if (purchase.products[0] == BuyItems.LARGE_PACK.productID) {
            val db = Database(this)
            db.setTransaction(BuyItems.LARGE_PACK.name, BuyItems.LARGE_PACK.coins)
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
        }

    }

    /**
     * Shows the billing error code after the localized message, e.g. "<notbought text>. Code: 7".
     */
    override fun onPurchaseFailed(errorCode: Int) {
        Toast.makeText(
            this,
            getString(R.string.notbought) + ". Code: " + errorCode,
            Toast.LENGTH_SHORT
        )
            .show()
    }

    /**
     * Assigned in onCreate; reading any of these three wrappers before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adWrapper_earncoins: IntersticialAds
    lateinit var adWrapper_newGame: IntersticialAds
    lateinit var adWrapper_x2: IntersticialAds

}
