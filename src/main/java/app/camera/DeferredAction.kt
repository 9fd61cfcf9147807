/*
 * Runnable that performs one of three deferred tasks chosen by mode, where co and ci hold the two
 * arguments and each task casts them to its own types. Mode 0 hides a view and marks its
 * PartialPushMessageViewHolder as not showing. Mode 1 attaches an observer to the "ACTION_ALL"
 * LiveSignal. Any other mode links a MediaPlayerImpl's player to the surface of a GL texture. If
 * the arguments have the wrong types for the mode, run throws ClassCastException.
 */
package app.camera

import android.util.Log
import android.view.Surface
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.renrebex.GlTextureHolder
import app.renrebex.MediaPlayerImpl
import kotlin.jvm.internal.Ref
import ru.talvomex.mmrs.cameraeasyar2.PartialPushMessageViewHolder
import ru.talvomex.mmrs.signal.LiveSignal

class DeferredAction(private val co: Any?, private val mode: Int, private val ci: Any) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val view = co as View
                val holder = ci as PartialPushMessageViewHolder
                view.visibility = View.GONE
                holder.isShowing = false
            }
            1 -> {
                // A null owner selects observeForever instead of the lifecycle-bound observe.
                val owner = co as LifecycleOwner?
                val observer = ci as Observer<Any>
                if (owner != null) LiveSignal.get ("ACTION_ALL").observe(owner, observer)
                else LiveSignal.get ("ACTION_ALL").observeForever(observer)
            }
            else -> {
                val holder = co as MediaPlayerImpl
                // The id is read from the Ref.ObjectRef only when run executes, so the value used
                // is whatever the element holds at that moment; null is treated as -1 below.
                val textureId = (ci as Ref.ObjectRef<Int?>).element
                val mp = holder.player
                // All linking happens under the player's monitor; if the holder has no player,
                // nothing is linked but texturePending is still cleared.
                if (mp != null) synchronized(mp) {
                    // State 0 is the released state: only a warning is logged and the surface is
                    // left untouched.
                    if (holder.state == 0) {
                        Log.w("CameraAR-mpil",
                            "Call setUrl() when MediaPLayer is in released state (currentState: " +
                                when(holder.state) {
                                    0 -> "released (0)"
                                    1 -> "error (1)"
                                    2 -> "idle (2)"
                                    3 -> "initialized (3)"
                                    4 -> "prepared (4)"
                                    5 -> "started (5)"
                                    else -> "undefined (else)"
                                } +
                                ") will throw an error. You should call build method first. " +
                                "this: $holder, player: $mp")
                    } else {
                        // Both ids map null to -1, so "no texture requested" and "no texture held"
                        // compare equal; e.g. textureId 5 with a current texName of 3 relinks,
                        // while null with no current texture does nothing.
                        val newGlTexture = textureId ?: -1
                        val oldGlTexture = holder.texture?.texName ?: -1
                        if (newGlTexture != oldGlTexture) {
                            // The previous texture is released before any new one is created, on
                            // both the link path and the unlink path.
                            holder.texture?.release()
                            val oldGlTextureText = holder.texture?.texName.toString()
                            // Negative ids, including the -1 that comes from a null textureId,
                            // take the branch that clears the player's surface.
                            if (newGlTexture >= 0) {
                                val texture = GlTextureHolder(newGlTexture)
                                val surface: Surface? = texture.surfaceRef?.get()
                                // If the new holder yields no Surface, it is not stored and the
                                // player keeps its current surface.
                                if (surface != null) {
                                    holder.texture = texture
                                    val thisTxt = holder.toString().split(*charArrayOf()).last()
                                    val playerTxt = mp.toString().split(*charArrayOf()).last()
                                    Log.w("CameraAR-mpil",
                                        "linkToGlTexture(" + textureId +
                                            ") befor setSurface " +
                                            "newGlTexture: " + textureId + ", " +
                                            "oldGlTexture: " + oldGlTextureText + ", " +
                                            "this: $thisTxt, " +
                                            "player: $playerTxt, " +
                                            "(currentState: " +
                                            when(holder.state) {
                                                0 -> "released (0)"
                                                1 -> "error (1)"
                                                2 -> "idle (2)"
                                                3 -> "initialized (3)"
                                                4 -> "prepared (4)"
                                                5 -> "started (5)"
                                                else -> "undefined (else)"
                                            } + ")"
                                    )
                                    mp.setSurface(surface)
                                    Log.w("CameraAR-mpil",
                                        "linkToGlTexture(" + textureId + ") " +
                                            "after setSurface " +
                                            "newGlTexture: " + textureId + ", " +
                                            "oldGlTexture: " + oldGlTextureText + ", " +
                                            "this: " + holder.toString().split(*charArrayOf())
                                        .last() + ", " +
                                            "player: " + mp.toString().split(*charArrayOf())
                                        .last()
                                    )
                                }
                            } else {
                                // Detaches the player's output surface.
                                mp.setSurface(null)
                                Log.w("CameraAR-mpil",
                                    "linkToGlTexture(" + textureId + ") " +
                                        "newGlTexture: " + textureId + ", " +
                                        "oldGlTexture: " + oldGlTextureText + ", " +
                                        "this: $holder, " +
                                        "player: $mp"
                                )
                            }

                        }
                    }
                }
                // Cleared outside the lock and on every path of this mode, including the
                // released-state and missing-player cases.
                holder.texturePending = false
            }
        }
    }
}
