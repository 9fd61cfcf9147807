/*
 * Handles two camera buttons, chosen by action. Action 0 reads the saved stream timing log, builds
 * a fixed-width report of six stages for the latest stream id and shows it in a dialog. Any other
 * action toggles the material state and reports an event.
 */
package app.camera

import android.graphics.Typeface
import android.view.View
import app.activation.AppConstants
import app.camera2.MaterialState
import java.util.Locale
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.loadStringVar
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.StreamSpeed

class CameraReportClickListener(
@JvmField val activity: CameraActivity,
@JvmField val action: Int
) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // If the saved value is missing or does not decode, the click does nothing.
                val streamSpeed = try {
                    val settings = "stream_speed".loadStringVar()
                    json.decodeFromString(StreamSpeed.serializer(), settings)
                } catch (e: Exception) {
                    return
                }
                // The last entry picks which stream id is reported; entries with other ids are
                // ignored.
                val currentItem = streamSpeed.items.lastOrNull() ?: return
                val currentId = currentItem.idi
                val items =
                    streamSpeed.items.filter { it.idi == currentId }
                // All six stage types 0 to 5 must exist for that id, or the click does nothing. If
                // a type repeats, its first entry is used.
                val item0 = items.firstOrNull { it.type == 0 } ?: return
                val item1 = items.firstOrNull { it.type == 1 } ?: return
                val item2 = items.firstOrNull { it.type == 2 } ?: return
                val item3 = items.firstOrNull { it.type == 3 } ?: return
                val item4 = items.firstOrNull { it.type == 4 } ?: return
                val item5 = items.firstOrNull { it.type == 5 } ?: return
                val item6time = item5.time
                val item0time = item0.time
                val item1time = item1.time
                val item2time = item2.time
                val item3time = item3.time
                val item4time = item4.time
                // Each percentage is that stage's delta over the span from stage 0 to stage 5.
                // Example: times 0, 1000, 3000, 6000, 8000 and 10000 give a total of 10000, so
                // stage 1 is 10% and stage 2 is 20%. If stages 0 and 5 share a time, the total is
                // 0 and the double division gives NaN or infinity instead of throwing.
                val dur = (item6time - item0time).toDouble()
                val percnt = 100.0
                val item1delta = (item1time - item0time).toDouble()
                val item1percentage = (percnt * item1delta / dur).toInt()
                val item2delta = (item2time - item1time).toDouble()
                val item2percentage = (percnt * item2delta / dur).toInt()
                val item3delta = (item3time - item2time).toDouble()
                val item3percentage = (percnt * item3delta / dur).toInt()
                val item4delta = (item4time - item3time).toDouble()
                val item4percentage = (percnt * item4delta / dur).toInt()
                val item5delta = (item6time - item4time).toDouble()
                val item5percentage = (percnt * item5delta / dur).toInt()

                // Stage timings of one stream id: time since stage 0, delta to the previous stage, share of the total
                val result = ("""
                    id: $currentId isStream: ${if (item3.isStream == true) "Yes" else "No"}
                    #. Time Delta Percent Description
                        sec   sec
                    ---------------------------------
                    0.  0.0  +0.0  0% ${item0.descr}
                    1. ${String.format(Locale.US, "%4.1f", item1delta / 1000.0)}  ${String.format(
                        Locale.US,
                        "%+4.1f",
                        item1delta / 1000.0
                    )} ${String.format("%2d%%", item1percentage)} ${item1.descr}
                    2. ${String.format(Locale.US, "%4.1f", (item2time - item0time) / 1000.0)}  ${String.format(
                        Locale.US,
                        "%+4.1f",
                        item2delta / 1000.0
                    )} ${String.format("%2d%%", item2percentage)} ${item2.descr}
                    3. ${String.format(Locale.US, "%4.1f", (item3time - item0time) / 1000.0)}  ${String.format(
                        Locale.US,
                        "%+4.1f",
                        item3delta / 1000.0
                    )} ${String.format("%2d%%", item3percentage)} ${item3.descr}
                    4. ${String.format(Locale.US, "%4.1f", (item4time - item0time) / 1000.0)}  ${String.format(
                        Locale.US,
                        "%+4.1f",
                        item4delta / 1000.0
                    )} ${String.format("%2d%%", item4percentage)} ${item4.descr}
                    5. ${String.format(Locale.US, "%4.1f", (item6time - item0time) / 1000.0)}  ${String.format(
                        Locale.US,
                        "%+4.1f",
                        item5delta / 1000.0
                    )} ${String.format("%2d%%", item5percentage)} ${item5.descr}                     
                """).trimIndent()

                val progressManager = DialogManager(activity)

                // The report is shown in a monospace 10f font with a localized "share" label. The
                // same text and the id go to StreamSpeedLogAction.
                DialogManager.showDialog(
                    progressManager,
                    8392901,
                    "",
                    result,
                    StreamSpeedLogAction(result, currentId, activity),
                    0.0,
                    false,
                    getLocalizedString("share"),
                    Typeface.MONOSPACE,
                    10f
                )
            }
            else -> {
                // Toggle between the states: DEFAULT goes to SEND_MATERIAL, and SEND_MATERIAL or
                // TRACK_MATERIAL goes back to DEFAULT.
                val cameraActivity = activity
                when (cameraActivity.materialStateHolder.state) {
                    MaterialState.DEFAULT -> {
                        cameraActivity.materialStateHolder.setState(MaterialState.SEND_MATERIAL)
                    }

                    MaterialState.SEND_MATERIAL -> {
                        cameraActivity.materialStateHolder.setState(MaterialState.DEFAULT)
                    }

                    MaterialState.TRACK_MATERIAL -> {
                        cameraActivity.materialStateHolder.setState(MaterialState.DEFAULT)
                    }
                }
                AppConstants.MATERIAL_TOGGLE_EVENT.reportEvent()
            }
        }
    }
}
