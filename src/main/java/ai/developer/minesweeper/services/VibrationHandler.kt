/*
 * Wraps the system vibrator with a user setting: one-shot and waveform vibrations run only while
 * the stored preference is on, but cancel and capability checks ignore it.
 */
package ai.developer.minesweeper.services

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

class VibrationHandler(private val context: Context) {

    private val vibrator: Vibrator = context.getSystemService(Vibrator::class.java)

    /**
     * Read from the settings preferences on every access and true when unset. Writes use apply, so
     * they persist asynchronously.
     */
    var isVibrationActive: Boolean
        get() = context.getSharedPreferences(
            "settings", Context.MODE_PRIVATE
        )
            .getBoolean("vibrate", true)
        set(value) {
            context.getSharedPreferences(
                "settings", Context.MODE_PRIVATE
            ).edit()
                .putBoolean("vibrate", value)
                .apply()
        }

    fun vibrate(duration: Long, amplitude: Int = VibrationEffect.DEFAULT_AMPLITUDE) {
        if (isVibrationActive) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude))
        }
    }

    /**
     * A repeat of -1 plays the waveform once. Pattern and intensity must have equal lengths.
     */
    fun vibrateWithPattern(pattern: LongArray, intensity: IntArray, repeat: Int = -1) {
        if (isVibrationActive) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, intensity, repeat))
        }
    }

    fun cancelVibration() {
        vibrator.cancel()
    }

    fun hasVibrator(): Boolean {
        return vibrator.hasVibrator()
    }

    // Looks up the system vibrator anew on each call
    fun getVibrator(): Vibrator {
        return context.getSystemService(Vibrator::class.java)
    }

    data class vibrationPattern(val pattern: LongArray, val intensity: IntArray)

    /**
     * Timings in ms pair with amplitudes: 0 at 255, 300 at 128, 100 at 64 and 200 at 128. The
     * zero-length first step means the waveform effectively begins at amplitude 128.
     */
    val mineExplosion = vibrationPattern(
        pattern = longArrayOf(0, 300, 100, 200),
        intensity = intArrayOf(255, 128, 64, 128)
    )
}
