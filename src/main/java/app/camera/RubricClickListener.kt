/*
 * Handles signals on behalf of CameraActivity, with each observer instance fixed to one kind that
 * picks its branch in onChanged. The branches handle several events: showing the settings panel
 * with an animated entry and a one-time log updater, and building dialogs from map payloads.
 * Others answer a tracking query through a ValueHolder, open the catalog, or append a stream-speed
 * record to stored JSON. Kind 3 activates a scanned marker, first queuing unloaders for other
 * markers of its group and then a loader for it. Any unlisted kind drives a buffering indicator,
 * and listplayer keeps the previous watcher so the next event can cancel it.
 */
package app.camera

import ru.talvomex.mmrs.R
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.Job
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.activation.AppConstants
import app.activation.BuildType
import app.activation.ValueHolder
import app.camera.ui.CameraBottomSheetDialog
import animation.EaseInterpolator
import ru.talvomex.mmrs.animations.Ease
import api.model.IndexModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.DisplaySettings
import ru.talvomex.mmrs.cameraeasyar2.StreamSpeed
import ru.talvomex.mmrs.cameraeasyar2.StreamSpeedItem
import ru.talvomex.mmrs.createOrdersIntent
import ru.talvomex.mmrs.deleteOrderDir
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getIDDirectoryURL
import ru.talvomex.mmrs.loadStringVar
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.readDataFromIDDirectory
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.saveStringPrefAndCookie

class SignalObserver(val activity: CameraActivity, val kind: Int) : Observer<Any> {

   /** The buffering indicator's position watcher of the last buffering video (kind 8). */
   var listplayer: Job? = null

   /**
    * value arrives untyped; each branch casts it safely and quietly does nothing when the payload
    * has the wrong shape.
    */
   override fun onChanged(value: Any) {

      val ctx = activity
      with(activity) {

         when (kind) {
            0 -> {
               val parentView: View = findViewById(R.id.settingsFragment)
               // findFragment throws IllegalStateException if the settingsFragment view is not
               // hosted by a fragment.
               val fragment = FragmentManager.findFragment<DisplaySettings>(parentView)
               Log.w("CameraAR-ds", "show")
               fragment.view?.apply {
                  clearAnimation()
                  // Start state for the entry animation: transparent at 90% scale, which the 300
                  // ms animation below grows to 1.0 and fades in.
                  visibility = View.VISIBLE
                  alpha = 0f
                  scaleX = 0.9f
                  scaleY = 0.9f
                  // Controls are bound while the panel is still invisible, before the animation
                  // starts.
                  fragment.bindSettingsControls()
               }
               fragment.view?.animate()?.apply {
                  duration = 300
                  scaleX(1f)
                  scaleY(1f)
                  alpha(1f)
                  interpolator = EaseInterpolator(Ease.QUAD_OUT)
               }

               // backgroundJob holds the running updater, so reopening the panel does not start a
               // second coroutine.
               if (fragment.backgroundJob == null) {
                  val logLabel = fragment.view?.findViewById<TextView?>(R.id.settings_end_log)
                  val totalLabel = fragment.view?.findViewById<TextView>(R.id.settings_screen)
                  // The scope is built on Dispatchers.Main and is not tied to the activity
                  // lifecycle; the job keeps running until something cancels it or clears
                  // backgroundJob.
                  fragment.backgroundJob = CoroutineScope(Dispatchers.Main).launch(
                     block = { updateLogLabels(logLabel, totalLabel) }
                  )
               }
            }

            2 -> {
               val x = value

               Log.w("CameraAR-ac", "SIGNAL_REALTIME_TRACKING_SOMEONE_GET token: \"$x\" $ctx")
               (value as? ValueHolder)?.let {
                  // The holder is filled in place as a reply: true only when a controller exists
                  // and its frameTargetsTotal is nonzero; a null controller gives false.
                  it.value = ctx.controller.let { c -> c != null && c.frameTargetsTotal != 0 }
               }
            }


            3 -> {
               val x = value
               onWillActivateQr(obj = x)
            }

            4 -> {
               Log.w("CameraAR-ac", "SIGNAL_ON_CATALOG_TAP")
               // Instant apps show a bottom sheet on the back stack instead of launching the
               // orders activity.
               if (this.isInstantApp) {
                  val transaction = supportFragmentManager.beginTransaction()
                  transaction.addToBackStack("ifVf")
                  CameraBottomSheetDialog().show(transaction, null)
               } else {
                  notifyRenderersLost()
                  val intent = createOrdersIntent().apply {
                     putExtra("from", "catalog")
                  }
                  try {
                     startActivity(intent)
                  } catch (e: Exception) {
                     Toast.makeText(this, getLocalizedString("ActivityNotFoundException"), Toast.LENGTH_LONG).show()
                  }
               }
            }

            5 -> {
               val x = value
               // type, idi, time and descr are required; a missing or mistyped one drops the event
               // silently, while isStream may be null.
               val data = x as? Map<String, Any?>
               data?.let { params ->
                  val type = params["type"] as? Int
                  if (type != null) {
                     val idi = params["idi"] as? Int
                     if (idi != null) {
                        // time must be a boxed Long; an Int value fails this cast and the event is
                        // dropped.
                        val time = params["time"] as? Long
                        if (time != null) {
                           val descr = params["descr"] as? String
                           if (descr != null) {
                              val isStr = params["isStream"] as? Boolean
                              var streamSpeed = StreamSpeed(ArrayList())
                              // If nothing is stored or it fails to parse, the empty list is kept,
                              // so the saved value becomes a list holding only this new entry.
                              try {
                                 streamSpeed = json.decodeFromString(
                                    StreamSpeed.serializer(),
                                    "stream_speed".loadStringVar()
                                 )
                              } catch (e: Exception) {
                                 // keep the empty list when nothing valid is stored
                              }
                              // Each event appends one item; this code never trims the list.
                              streamSpeed.apply {
                                 items.add(
                                    StreamSpeedItem(
                                       idi,
                                       type,
                                       time,
                                       descr
                                    ).apply {
                                       isStream = isStr
                                    })
                              }.let { ss ->
                                 try {
                                    // A failed save is swallowed, so the new entry is lost because
                                    // the list exists only in this local variable.
                                    saveStringPrefAndCookie(
                                       "stream_speed",
                                       json.encodeToString(StreamSpeed.Companion.serializer(), ss),
                                       false
                                    )
                                 } catch (e: Exception) {
                                    // ignore
                                 }
                              }
                              // Outside release builds the debug view follows the latest type:
                              // type 5 shows it, type 4 hides it.
                              if (QrActivator.buildType != BuildType.RELEASE) {
                                 findViewById<ImageView>(R.id.mydebugview)?.visibility =
                                    (if (type >= 5) View.VISIBLE else View.GONE)


                              }
                           }
                        }
                     }
                  }
               }
            }

            6 -> {
               // Title and message are required, and the button label defaults to "ok". These
               // casts use as String?, so a missing key skips the dialog but a value of another
               // type throws ClassCastException.
               val x = value
               (x as? Map<Any?, Any?>)?.let { it ->
                  ((it[AppConstants.KEY_ALERT_TITLE]) as String?)?.let { title ->
                     ((it[AppConstants.KEY_ALERT_MESSAGE]) as String?)?.let { message ->
                        DialogManager.showDialog(
                           DialogManager(this),
                           title.hashCode(),
                           title,
                           message,
                           NoOpAction2,
                           -1.0,
                           false,
                           ((it[AppConstants.KEY_ALERT_BUTTON]) as String?) ?: "ok",
                        )
                     }
                  }
               }
            }

            7 -> {
               Log.w(
                  "CameraAR-ac",
                  "SIGNAL_GARRETIX44_NOT_AVAILABLE_OS_ALERT observed"
               )
               // The message is two localized strings joined by a newline, followed by a space and
               // the Android release version.
               DialogManager.showDialog(
                  DialogManager(this),
                  2131821023,
                  getLocalizedString("not_available_ARSDK_title"),
                  "${getLocalizedString("not_available_ARSDK_message")}\n${
                     getLocalizedString(
                        "not_available_ARSDK_message_ps"
                     )
                  } ${Build.VERSION.RELEASE}",
                  ShowAlertAction,
                  -1.0,
                  false,
               )
            }

            1 -> {
               val x = value

               // Every field has a fallback, so even a non-map value shows a dialog: empty texts,
               // NoOpAction, autoCloseTime -1.0 and cancelable true.
               val data = (x) as? Map<String, Any?> ?: emptyMap()
               val title = data["title"] as? String ?: ""
               val message = data["message"] as? String ?: ""
               val forceUIThread = data["forceUIThread"] as? Boolean ?: false
               // The cast checks only that the value is a zero-argument function; the Unit return
               // type is not verified.
               val clickAction = (data["clickAction"] as? () -> Unit) ?: NoOpAction
               val autoCloseTime = data["autoCloseTime"] as? Double ?: -1.0
               val cancelable = data["cancelable"] as? Boolean ?: true

               // The title's hashCode is the dialog id, so two dialogs with equal titles share an
               // id.
               DialogManager.showDialog(
                  DialogManager(ctx),
                  title.hashCode(),
                  title,
                  message,
                  clickAction,
                  autoCloseTime,
                  cancelable,
               )

            }

            else -> {
               val x = value
               // Every event first cancels the previous position watcher, so at most one runs per
               // observer and a non-buffering event simply stops it.
               listplayer?.cancel(null)
               listplayer = null

               (x as? Map<String, Any?>)?.let {
                  (it["isBuffering"] as? Boolean)?.let { isbuffering ->

                     (it["path"] as? String)?.let { url ->
                        Log.w(
                           "exoplayer",
                           "isBuffering: $isbuffering, url: $url"
                        )
                        if (isbuffering) {
                           // The indicator is brought to the front so it draws above its sibling
                           // views.
                           findViewById<View>(R.id.videolist_progress)?.let {
                              it.bringToFront()
                              controller?.let { gmt ->
                                 gmt.videoRenderers?.let { renderers ->
                                    synchronized(renderers) {
                                       // Only the first renderer whose video path equals the
                                       // event's path gets a watcher; with no match, none is
                                       // started.
                                       renderers.firstOrNull { vr -> (vr.video?.path == url) }?.let { vr ->
                                          Log.w(
                                             "exoplayer",
                                             "url: ${url} vr: ${vr}"
                                          )
                                          // Launched in lifecycleScope, so the watcher is also
                                          // cancelled when the activity is destroyed.
                                          listplayer = lifecycleScope.launch {
                                             videoPositionCoroutine(
                                                it,
                                                vr
                                             )
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }

            }
         }
      }
   }

   /**
    * Does nothing unless the map holds an IndexModel and an open-screen string and the controller
    * has at least one tracker.
    */
   private fun onWillActivateQr(obj: Any) {
      val aval = activity

      with(aval) {
         Log.w("CameraAR-ac", "SIGNAL_ON_WILL_ACTIVATE_QR it:  $obj")

         (obj as? Map<Any?, Any?>)?.let {

            (it[AppConstants.KEY_INDEX_MODEL] as? IndexModel)?.let { rm ->
               ((it[AppConstants.KEY_OPEN_SCREEN]) as? String)?.let { openScreenForSelectedMarker ->
                  controller?.let { ctrl ->
                     ctrl.trackers?.firstOrNull()?.let { tr ->
                        controller?.let { it1 ->
                           synchronized(it1.videoRenderers) {
                              // Renderers without data are skipped.
                              val firstStart_list = it1.videoRenderers.mapNotNull { it.data }

                              // other markers of the same group get their videos unloaded
                              var inter = firstStart_list.distinctBy { it.meta.id }
                                 .filter { it.meta.group == rm.meta.group && rm.meta.group.isNotEmpty() && it.meta.id != rm.meta.id }
                                 .map { it.meta.id.getIntPartOfQR() }

                              inter.forEach { idi ->

                                 val orderDirPath = getIDDirectoryURL(idi)
                                 // The directory path and data are read before deleteOrderDir
                                 // removes that marker's videos, and both go to the unloader.
                                 val data = aval.readDataFromIDDirectory(idi)

                                 deleteOrderDir(idi, onlyIdiVideo = true)
                                 // Unloaders are handed to the controller before the loader below,
                                 // so they are added first.
                                 controller?.let { current ->
                                    current.addOnceICall(
                                       MarkerUnloader(
                                          controller = current,
                                          model = data,
                                          markerKey = idi,
                                          markerPath = orderDirPath
                                       )
                                    )
                                 }
                              }
                           }
                        }

                        // The loader for the chosen marker is added after all unloaders. It is
                        // bound to the first tracker and carries the screen to open.
                        ctrl.addOnceICall(
                           MarkerLoader2(
                              MarkerSession(
                                 rm,
                                 tr,
                                 ctrl
                              ),
                              openScreenForSelectedMarker
                           )
                        )
                        // The empty state is refreshed once the loader has been queued.
                        this.updateEmptyState()
                     }
                  }
               }

            }
         }
      }
   }
}
