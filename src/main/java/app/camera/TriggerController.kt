/*
 * Decides what happens when a marker is recognized: open a modal OjivaykaFragment for it, show a
 * one-time alert in an Instant App, or close the modals already shown. trigger weighs the stored
 * configuration, the remaining limit, the activation status and a saved counter. If the marker may
 * be shown, it schedules a fragment transaction tagged with the marker id; otherwise it removes
 * the fragments in the modal container. alertShown limits the alert to once until TRIGGER_SIGNAL
 * fires again, and pendingMarkers blocks duplicate scheduling while a delayed transaction is still
 * in flight.
 */
package app.camera

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import api.model.IndexModel
import app.activation.AppConstants
import activation.ActivationContactsData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.decryptAES256
import ru.talvomex.mmrs.loadVar
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.loadStringVar
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.saveStringPrefAndCookie
import ru.talvomex.mmrs.setWindowFlag
import ru.talvomex.mmrs.weakObserve
import android.view.WindowManager

class TriggerController(val activity: AppCompatActivity) {
    var alertShown = false
    /**
     * Holds marker ids whose transaction has been launched but is not yet committed, a period
     * during which findFragmentByTag cannot find them.
     */
    private val pendingMarkers = mutableSetOf<String>()

    init {
        AppConstants.TRIGGER_SIGNAL.weakObserve(activity, Observer {
            // Any emission of the signal re-enables the Instant App alert.
            alertShown = false
        })
    }

    fun trigger(model: IndexModel, markerId: String) {
        val meta = model.meta
        val orderId =               meta.id.getIntPartOfQR()

        // A fragment tagged with this markerId is already added or scheduled, so repeated triggers
        // for the same marker do nothing.
        if (activity.supportFragmentManager.findFragmentByTag(markerId) != null || markerId in pendingMarkers) {
            return
        }

        val config =                MarkerConfigurator.loadConfig(orderId, markerId)
                                    ?: MarkerConfiguration(0f, 0f, "", false)
        val limit =                 meta.remaining

        // уже загружено с тем же лимитом или сессия закрыта — только закрываем фрагмент
        if (!(config.isUploaded && config.limit == limit) && config.isClosed != true) {

            val status =                QrActivator.activationConfig?.items
                                        ?.find { it.id == orderId }?.answer?.status ?: -1

            val hasY =              model.hasYValue()
            val hasVideo =          model.hasVideoMarker()

            val hasUserMarkerActivated = status in 1..49

            // показ без проверки окна времени только при hasY без активации и без видео
            val allowed = if (!hasY || hasUserMarkerActivated || hasVideo) {
                val timeWindowOpen = isTimeWindowOpen(model, hasY, hasVideo)
                val savedCount = 0.loadVar(AppConstants.PREF_COUNTER_PREFIX + orderId)
                val requestedLimit = limit ?: 0
                // In this branch the time window must be open, the saved counter must equal the
                // remaining limit, and the limit must not be zero. A null limit becomes 0 and
                // always fails; counter 5 with remaining 5 inside the window passes.
                timeWindowOpen && savedCount == requestedLimit && requestedLimit != 0
            } else {
                true
            }

            if (allowed) {
                // — Instant App? показываем alert (1 раз) и выходим
                val cookie = meta.cookie ?: ""
                if (activity.isInstantApp) { // если alert уже показан — выходим
                    if (alertShown) {
                        return
                    }

                    val message = getLocalizedString("instant_ojivayka_alert2")
                    alertShown = true
                    saveStringPrefAndCookie(AppConstants.PREF_SHOWN_COOKIE, cookie, true)

                    AlertDialog.Builder(activity, 2131886082)
                        .apply {
                            setMessage(message)
                            setPositiveButton(getLocalizedString("gotit")){ _, _ -> }
                            setCancelable(false)
                        }
                        .create()
                        .also { it.show() }
                        .getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ResourcesCompat.getColor(activity.resources, R.color.primary, null))

                    // The Instant App path never opens the fragment and never reaches the close
                    // step.
                    return
                }

                // — Обычный режим: готовим данные для контактов
                val contactsJson = QrActivator.activationConfig?.items
                                        ?.find { it.id == orderId }?.answer?.contacts
                                        ?.let { it.decryptAES256() } ?: ""

                // A missing item or contacts gives an empty string, and a failed decode gives null,
                // so email falls back to empty.
                val contacts = try {
                    json.decodeFromString(ActivationContactsData.serializer(), contactsJson)
                } catch (e: Exception) { null }
                val email = contacts?.email ?: ""

                // — сбрасываем сохранённую cookie, если она совпадает с текущей
                if (cookie.isNotEmpty() && AppConstants.PREF_SHOWN_COOKIE.loadStringVar() == cookie) {
                    saveStringPrefAndCookie(AppConstants.PREF_SHOWN_COOKIE, "", false)
                }

                // Added before the launch, so a second trigger during the 100 ms delay returns
                // early.
                pendingMarkers.add(markerId)
                activity.lifecycleScope.launch {
                    // Translucent navigation is off while the transaction is built and comes back
                    // on 30 ms after the commit.
                    activity.setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false)
                    delay(100)
                    val fragmentManager = activity.supportFragmentManager
                    val transaction = fragmentManager.beginTransaction()
                    transaction.setReorderingAllowed(true)

                    transaction.setCustomAnimations(
                        R.anim.fade_in,
                        R.anim.fade_out,
                        0,
                        0
                    )

                    transaction.add(
                        R.id.modalContainer,
                        OjivaykaFragment(
                            Bundle().apply { putString("markerId", markerId); putString("email", email) }
                        ), markerId
                    )
                    transaction.commit()
                    delay(30)
                    pendingMarkers.remove(markerId)
                    activity.setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, true)
                }
                // Returning here keeps the close step below from removing the fragment just
                // scheduled.
                return
            }
        }

        // закрываем показанные фрагменты
        val fragmentManager = activity.supportFragmentManager
        // Reached when the marker is already handled, not allowed, or closed; each fragment whose
        // container id is modalContainer is removed in its own transaction.
        fragmentManager.fragments
            .filter { it.id == R.id.modalContainer }
            .forEach {
                fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, 0, 0)
                    .remove(it)
                    .commit()
            }
    }
}
