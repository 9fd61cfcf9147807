/*
 * Builds and draws an augmented-reality business card for a tracked marker, from the VisitkaModel
 * held in data.meta.visitka. bindLayout lays out the live view: orientation, viewport size, video
 * slot, name and avatar, contact buttons and rows of social buttons. It also fills contactValues,
 * which the click handlers read later. bindAtlasLayout fills the atlas view and records grid slots
 * for social links in clickActions. After renderToBitmap, initButtons turns each button into a
 * ButtonEntry with a ProjectionOverlay for taps. updateVertices, bindVertexAttributes and
 * drawVertices then draw one textured quad per entry, with the shaders here applying fade and
 * dimming.
 */
package video.matcher

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.opengl.GLES20
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import api.model.IndexModel
import ru.talvomex.mmrs.api.VisitkaModel
import app.activation.AppConstants
import app.camera.LayoutRenderer
import app.camera.UiTaskRunnable
import app.camera.ar.ProjectionOverlay
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoRenderer
import render.GlGeometry
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.cameraeasyar2.visitka.VisitkaButtonCircle
import ru.talvomex.mmrs.*
import java.io.File
import java.io.FileInputStream
import java.nio.FloatBuffer
import java.util.Locale

/**
 * Card renderer on top of LayoutRenderer: subclasses may override the open layout hooks, while the
 * rendering, lifecycle and collider overrides are final.
 */
open class VisitkaBehaviour(model: IndexModel, index: Int) : LayoutRenderer(model, index) {
    /**
     * Built on first use by initSocialLinks; the order of its entries decides which matcher wins
     * in findSocialLink.
     */
    var socialLinks: ArrayList<SocialLink>? = null
    /**
     * Rectangle of the video inside the marker; updateLayout shifts and scales it in place by the
     * video view's rectangle.
     */
    var videoRect: FloatArray? = null
    /**
     * Optional video drawn with the card; updateVertices scales its fade and updateLayout
     * refreshes its layout and colliders.
     */
    var videoRenderer: VideoRenderer? = null
    /**
     * Multiplied into this renderer's fade and the video's fade on every updateVertices call.
     */
    var fadeFactor = 0f
    /**
     * One entry per drawn quad and tap target, in the order initButtons builds them; the index
     * also fixes each entry's slot in the vertex buffer.
     */
    var buttonEntries = arrayOf<ButtonEntry>()
    /**
     * Replaced as a whole by bindLayout and read only when a button is tapped, so clicks use the
     * values of the latest bind.
     */
    var contactValues = HashMap<String, String>()
    /**
     * Stays -1 until onProgramCreated looks up the "dim" attribute.
     */
    var dimAttribLocation = -1

    /**
     * Passes per-vertex texture coordinates and dim through, and computes flow = 0.5 - 0.5 *
     * coord.x; for example x = 1 gives flow 0 and x = -1 gives flow 1, which the fragment shader
     * compares with fade.
     */
    val vertexShaderSource =
            """
uniform mat4 PTL;
attribute vec4 coord;
attribute vec2 texcoord;
attribute float dim;
varying vec2 vtexcoord;
varying float vdim;
varying float flow;

void main(void)
{
    vtexcoord = texcoord;
    vdim = dim;
    gl_Position = PTL*coord;
    flow = coord.x * -0.5 + 0.5;
}


                """.trimIndent()

    /**
     * Keeps a pixel only where fade >= flow: sign(fade - flow) is -1, 0 or 1, adding 1 gives 0, 1
     * or 2, and the outer sign maps that to alpha factors 0, 1, 1. The colour is then multiplied
     * by dim and lifted by 1.5 - 1.5 * fade, so fade 1 adds nothing and fade 0.5 adds 0.75 to each
     * channel.
     */
    val fragmentShaderSource =
            """
#ifdef GL_ES
precision highp float;
#endif
varying vec2 vtexcoord;
varying float vdim;
varying float flow;
uniform sampler2D texture;
uniform float fade;

void main(void)
{
     vec4 c = texture2D(texture, vtexcoord);
     c.a = c.a * sign(sign(fade - flow) + 1.0);
     c.rgb *= vdim;
     c.rgb += (1.5 - fade * 1.5);
     gl_FragColor = c;
}


                """.trimIndent()

    /**
     * Maps a social link string to the atlas grid view id that bindAtlasLayout gave it; insertion
     * order follows the grid slots as they are taken.
     */
    val clickActions = LinkedHashMap<String?, Int>()

    companion object {
        // Joins the index and value as "index_value" and passes the result to md5(). Null index
        // becomes 0 and null value becomes empty, so (null, "vk") gives md5 of "0_vk". bindLayout
        // tags each social button with this key and addSocialButtons finds the button by it, so
        // both must use the same index.
        @JvmStatic
        fun buttonTag(index: Int?, value: String?): String {
            return ((index ?: 0).toString() + "_" + (value ?: "")).md5()
        }
    }

    /**
     * Makes the add-contact button visible whenever the model has a visitka; with no visitka the
     * button keeps its current visibility.
     */
    open fun showAddContactButton(viewLayout: ViewGroup) {
        val x = data.meta.visitka ?: return
        x.phone?.length

        viewLayout.findViewById<ViewGroup>(R.id.addContactButton)?.setVisibility(View.VISIBLE)
    }

    /**
     * Fills the name, post and avatar views of either the live layout or the atlas layout, and
     * sets the avatar container's margin. It stops quietly when the name label is missing or is
     * not a TextView.
     */
    open fun bindContactInfo(viewLayout: ViewGroup, visitka: VisitkaModel, activity: Activity) {
        val nameLabel: TextView =
                viewLayout.findViewById<View>(R.id.visitkaNameLabel) as? TextView
                        ?: return

        val rawName = visitka.name ?: ""
        val wordCount = rawName.split(" ").size
        // An explicit "<br/>" wins; otherwise a name of up to three words is put one word per
        // line, so "Jane Doe" becomes "Jane\nDoe". An empty name splits to a single empty word and
        // ends up as "", which hides the label.
        val formattedName = when {
            "<br/>" in rawName -> rawName.split("<br/>").joinToString("\n")
            wordCount <= 3 -> rawName.split(" ").joinToString("\n")
            else -> rawName
        }
        nameLabel.text = formattedName
        nameLabel.visibility = if (formattedName.isEmpty()) View.GONE else View.VISIBLE

        val postLabel = viewLayout.findViewById<View>(R.id.visitkaPostLabel) as TextView
        val postRaw = visitka.post ?: ""
        // The post uses the opposite rule to the name: more than three words stay on one line,
        // while up to three are put one word per line.
        val formattedPost = if (postRaw.split(" ").size > 3) {
            postRaw
        } else {
            postRaw.split(" ").joinToString("\n")
        }
        postLabel.text = formattedPost
        postLabel.visibility = if (formattedPost.isEmpty()) View.GONE else View.VISIBLE

        val avatarName = visitka.avatar ?: ""
        var drawbitmap = false
        // The avatar is read from the order's directory for the numeric part of the card id; a
        // missing file or a failed decode leaves drawbitmap false, so the initials view is shown
        // instead.
        if (avatarName.isNotEmpty()) {
            val orderDir = activity.getIDDirectoryURL(data.meta.id.getIntPartOfQR())
            val avatarFile = File(orderDir, avatarName)
            if (avatarFile.exists()) {
                // load the bitmap from it
                val bitmap = BitmapFactory.decodeFile(avatarFile.canonicalPath)
                if (bitmap != null) {
                    val paint = Paint()
                    paint.isAntiAlias = true
                    paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

                    // The side of the square crop is the shorter edge; for a 400x300 bitmap it is
                    // 300.
                    val croppedBitmapWidth: Int =
                            if (bitmap.width > bitmap.height) bitmap.height else bitmap.width

                    val output = Bitmap.createBitmap(
                            croppedBitmapWidth,
                            croppedBitmapWidth,
                            Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(output)

                    // The canvas is shifted by half the excess on each axis (here -50, 0), so the
                    // rectangle (50, 0, 350, 300) in bitmap coordinates lands at (0, 0, 300, 300)
                    // in the output. The shader samples the centred square.
                    canvas.translate(
                            -(bitmap.width - croppedBitmapWidth).toFloat() / 2,
                            -(bitmap.height - croppedBitmapWidth).toFloat() / 2
                    )

                    val rectF = RectF(
                            (bitmap.width - croppedBitmapWidth).toFloat() / 2,
                            (bitmap.height - croppedBitmapWidth).toFloat() / 2,
                            (bitmap.width - croppedBitmapWidth).toFloat() / 2 + croppedBitmapWidth,
                            (bitmap.height - croppedBitmapWidth).toFloat() / 2 + croppedBitmapWidth
                    )
                    // Corner radii of half the side turn the rounded rectangle into a circle:
                    // radius 150 for a 300 square.
                    canvas.drawRoundRect(
                            rectF,
                            croppedBitmapWidth.toFloat() / 2,
                            croppedBitmapWidth.toFloat() / 2,
                            paint
                    )

                    val visitkaAvatar = viewLayout.findViewById<View>(R.id.visitkaAvatar) as ImageView
                    visitkaAvatar.setImageBitmap(output)

                    // The source bitmap is no longer needed once it has been drawn into output,
                    // which is the one the ImageView keeps.
                    bitmap.recycle()

                    drawbitmap = true
                }
            }
        }

        val defaultAvatarTextView = viewLayout.findViewById<View>(R.id.defaultAvatarTitle) as TextView
        // Initials come from the first letter of each of the first two words, so "jane doe" shows
        // "JD". An empty word from a double space adds nothing, and an empty name gives "".
        val nameParts = rawName.trim().split(" ")
        val nameAbbr =
                (if (nameParts.isNotEmpty() && nameParts[0].isNotEmpty()) nameParts[0][0].toString() else "") +
                        if (nameParts.size > 1 && nameParts[1].isNotEmpty()) nameParts[1][0].toString() else ""
        defaultAvatarTextView.text = nameAbbr.uppercase(Locale.ROOT)

        defaultAvatarTextView.visibility = if (drawbitmap) View.GONE else View.VISIBLE
        val avatarContainer = viewLayout.findViewById<View>(R.id.avatarContainer)
        // The container is hidden only when both the name and the avatar name are null or blank.
        val isEmptyAvatarAndName =
                (visitka.name.isNullOrBlank() or visitka.name.isNullOrEmpty()) &&
                        (visitka.avatar.isNullOrBlank() or visitka.avatar.isNullOrEmpty())
        avatarContainer.visibility = if (isEmptyAvatarAndName) View.GONE else View.VISIBLE
        val avatarContainerLayoutParams =
                avatarContainer.layoutParams as? LinearLayout.LayoutParams ?: return

        val margin = activity.resources.getDimension(R.dimen.visitka_avatar_layout_margin)
        val tl = visitka.layout ?: defaultLayout()
        // When the video sits before the content in a vertical card, the avatar is pushed right by
        // the base margin, plus the video's scaled width, plus the video margin, so it clears the
        // video slot.
        if (visitka.videoLocation == "before" && tl == "vertical") {
            avatarContainerLayoutParams.leftMargin = margin.toInt() + scaledSize(
                    visitka.size,
                    R.dimen.size_vertical,
                    false
            ) + videoLayoutMargin(activity)
        }
    }

    /**
     * A "horizontal" card (also the default) stacks its content vertically; any other layout value
     * gives a horizontal LinearLayout.
     */
    open fun applyContentOrientation(
            viewLayout: ViewGroup,
            visitka: VisitkaModel,
            activity: Activity
    ) {
        val contentLayout = viewLayout.findViewById<LinearLayout>(R.id.content) ?: return
        contentLayout.orientation = if ((visitka.layout
                        ?: defaultLayout()) == "horizontal"
        ) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    }

    /**
     * Sizes the marker viewport from the card layout: "vertical" and "horizontal" take their
     * height from the matching dimension and their width from scaledSize, and any other value sets
     * both to 0.
     */
    open fun applyMarkerViewportSize(
            viewLayout: ViewGroup,
            visitka: VisitkaModel,
            activity: Activity
    ) {
        val markerViewport = viewLayout.findViewById<View>(R.id.markerViewport) ?: return
        val layoutParams: ViewGroup.LayoutParams = markerViewport.layoutParams ?: return
        val layout = visitka.layout ?: defaultLayout()
        var height = 0
        val width: Int
        if (layout == "vertical") {
            height = activity.resources.getDimension(R.dimen.size_vertical).toInt()
            width = scaledSize(visitka.size, R.dimen.size_vertical, false)
        } else if (layout == "horizontal") {
            height = activity.resources.getDimension(R.dimen.size_horizontal).toInt()
            width = scaledSize(visitka.size, R.dimen.size_horizontal, true)
        } else {
            width = 0
        }
        layoutParams.height = height
        layoutParams.width = width
        markerViewport.layoutParams = layoutParams
    }

    /**
     * Sizes the video container and moves it into the content row or onto the substrate. It does
     * nothing if the content, video or substrate view is missing.
     */
    open fun placeVideoLayout(
            viewLayout: ViewGroup,
            visitka: VisitkaModel,
            activity: Activity
    ) {
        val contentLayout = viewLayout.findViewById<LinearLayout>(R.id.content) ?: return
        val videoContainer: View = viewLayout.findViewById(R.id.videoLayout) ?: return
        val videoMask: FrameLayout = viewLayout.findViewById(R.id.videoSubstrate) ?: return

        val isVideoEnabled = hasVideo()
        // INVISIBLE keeps the video's space in the layout while GONE removes it, so the container
        // takes part in measuring only when there is video.
        videoContainer.visibility = if (isVideoEnabled) View.INVISIBLE else View.GONE

        if (!isVideoEnabled) {
            return
        }

        // Uses the same size rules as applyMarkerViewportSize, so the video slot matches the
        // marker viewport for "vertical" and "horizontal" and is 0x0 otherwise.
        val layoutParams: ViewGroup.LayoutParams = videoContainer.layoutParams ?: return
        val layout = visitka.layout ?: defaultLayout()
        if (layout == "vertical") {
            layoutParams.width = scaledSize(visitka.size, R.dimen.size_vertical, false)
            layoutParams.height =
                    activity.resources.getDimension(R.dimen.size_vertical).toInt()
        } else if (layout == "horizontal") {
            layoutParams.width = scaledSize(visitka.size, R.dimen.size_horizontal, true)
            layoutParams.height =
                    activity.resources.getDimension(R.dimen.size_horizontal).toInt()
        } else {
            layoutParams.width = 0
            layoutParams.height = 0
        }

        // A view can have only one parent, so the container is detached before addView; without
        // this, addView throws IllegalStateException when the method runs again.
        val parentNullable: ViewParent? = videoContainer.parent
        (parentNullable as? ViewGroup)?.removeView(videoContainer)

        val layoutMargin = videoLayoutMargin(activity)

        // The location picks the parent and the margin side: "before" puts the gap after the video
        // (right or bottom), "after" puts it before (left or top), and "on" overlays it on the
        // substrate with no margin. Unknown values take the "after" branch, the same as the
        // default.
        when (visitka.videoLocation ?: defaultVideoLocation()) {
            "before" -> {
                contentLayout.addView(videoContainer)

                videoContainer.sendToBack()

                val params = LinearLayout.LayoutParams(layoutParams)
                if (layout == "vertical") {
                    params.leftMargin = 0
                    params.rightMargin = layoutMargin
                    params.topMargin = 0
                    params.bottomMargin = 0
                } else {
                    params.leftMargin = 0
                    params.rightMargin = 0
                    params.topMargin = 0
                    params.bottomMargin = layoutMargin
                }
                videoContainer.layoutParams = params
            }
            "on" -> {
                // On the substrate the container becomes a FrameLayout child of the computed size
                // and is raised above its siblings.
                val params = FrameLayout.LayoutParams(
                        layoutParams.width,
                        layoutParams.height
                )
                videoMask.addView(videoContainer)
                videoContainer.bringToFront()
                videoContainer.layoutParams = params
            }
            "after" -> {
                contentLayout.addView(videoContainer)

                videoContainer.bringToFront()

                val params = LinearLayout.LayoutParams(layoutParams)
                if (layout == "vertical") {
                    params.leftMargin = layoutMargin
                    params.rightMargin = 0
                    params.topMargin = 0
                    params.bottomMargin = 0
                } else {
                    params.leftMargin = 0
                    params.rightMargin = 0
                    params.topMargin = layoutMargin
                    params.bottomMargin = 0
                }
                videoContainer.layoutParams = params
            }
            else -> {
                contentLayout.addView(videoContainer)

                videoContainer.bringToFront()

                val params = LinearLayout.LayoutParams(layoutParams)
                if (layout == "vertical") {
                    params.leftMargin = layoutMargin
                    params.rightMargin = 0
                    params.topMargin = 0
                    params.bottomMargin = 0
                } else {
                    params.leftMargin = 0
                    params.rightMargin = 0
                    params.topMargin = layoutMargin
                    params.bottomMargin = 0
                }
                videoContainer.layoutParams = params
            }
        }
    }

    /**
     * Builds the tappable overlay for the add-contact button. The rectangle relative to the atlas
     * view goes into ButtonEntry.layoutBounds and the one relative to the live layout goes into
     * atlasBounds, the same pairing the other button builders use and updateVertices relies on.
     */
    fun createAddContactButton(
            viewLayout: ViewGroup,
            elements: ViewGroup,
            atlasViewport: ViewGroup
    ): ButtonEntry {
        val contactElements = elements.findViewById<View>(R.id.addContactButton)
        val contactViewLayout = viewLayout.findViewById<View>(R.id.addContactButton)

        val x = data.meta.visitka
        val name = x?.name ?: ""
        val post = x?.post ?: ""
        val name2 = (contactElements as ViewGroup).findViewById<View>(R.id.buttonShadow)
        val layoutBounds =
                relativeBounds(name2, elements)

        val viewLayout3 = (contactViewLayout as ViewGroup).findViewById<View>(R.id.buttonShadow)
        val atlasBounds = relativeBounds(viewLayout3, viewLayout)

        // The overlay covers the button's rectangle inside the marker viewport; onSuccess runs
        // when it is tapped.
        return ProjectionOverlay(layoutRect(contactViewLayout, atlasViewport)).run {
            onSuccess = onSuccess@{
                Log.w(
                        "CameraAR-vr",
                        "addContactButton is Clicked"
                )

                val ctx = currentActivity()
                // Instant apps below Android O post ADD_CONTACT_UNAVAILABLE and stop before the
                // event is reported.
                if (ctx != null && ctx.isInstantApp && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    AppConstants.ADD_CONTACT_UNAVAILABLE.postValue()
                    return@onSuccess
                }

                clickEventName("ADDCONTACT").reportEvent(data.getStatParamsMarker(0))

                // Opens the system insert-contact screen. The email and phone use the raw values
                // from contactValues rather than the mailto: or formatted forms, and the name and
                // post are taken from the visitka when the button is built.
                val intent = Intent(Intent.ACTION_INSERT)
                intent.type = ContactsContract.RawContacts.CONTENT_TYPE
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contactValues["email_raw"])
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactValues["phone_raw"])
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name)
                intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, post)
                val arr = arrayListOf<ContentValues>()

                // A non-empty site becomes a Website data row of type profile.
                contactValues["site"]?.takeIf { it.isNotEmpty() }?.also {
                    val contentValuesSite = ContentValues()
                    contentValuesSite.put(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                    )

                    contentValuesSite.put(ContactsContract.CommonDataKinds.Website.URL, it)
                    contentValuesSite.put(
                            ContactsContract.CommonDataKinds.Website.TYPE,
                            ContactsContract.CommonDataKinds.Website.TYPE_PROFILE
                    )
                    arr.add(contentValuesSite)
                }

                // A non-empty address is stored as a Website row of type profile too, with the
                // address text as its URL.
                contactValues["address"]?.takeIf { it.isNotEmpty() }?.also {
                    val contentValuesAddress = ContentValues()
                    contentValuesAddress.put(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                    )
                    contentValuesAddress.put(
                            ContactsContract.CommonDataKinds.Website.URL,
                            it
                    )
                    contentValuesAddress.put(
                            ContactsContract.CommonDataKinds.Website.TYPE,
                            ContactsContract.CommonDataKinds.Website.TYPE_PROFILE
                    )
                    arr.add(contentValuesAddress)
                }

                // Each social entry that turns into a non-empty URL is added as a Website row of
                // type work, with DATA5 set to -1.
                data.meta.visitka?.social?.forEach {
                    val social = it?.toSocialUrl() ?: ""
                    if (social.isNotEmpty()) {
                        val contentValuesSocial = ContentValues()
                        contentValuesSocial.put(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                        )
                        contentValuesSocial.put(
                                ContactsContract.CommonDataKinds.Website.URL,
                                social
                        )
                        contentValuesSocial.put(
                                ContactsContract.CommonDataKinds.Website.TYPE,
                                ContactsContract.CommonDataKinds.Website.TYPE_WORK
                        )
                        contentValuesSocial.put(
                                ContactsContract.Data.DATA5,
                                -1
                        )
                        arr.add(contentValuesSocial)
                    }
                }

                // Adds a photo row when the avatar file exists; the whole list is passed through
                // Insert.DATA.
                addAvatarContactValues(
                        arr,
                        viewLayout
                )

                intent.putExtra(ContactsContract.Intents.Insert.DATA, arr)
                // When no app can handle the insert intent, a localized toast is shown instead of
                // crashing.
                val context: Context? = currentActivity()
                if (context != null) {
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                                context,
                                getLocalizedString("ActivityNotFoundException"),
                                Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            // The overlay follows the view's visibility, so a button hidden by bindLayout is not
            // tappable.
            setVisible(contactViewLayout.visibility != View.GONE)
            ProjectionOverlay.postPending(this)
            ButtonEntry("addContactButton", layoutBounds, atlasBounds, this)
        }
    }

    /**
     * Tapping opens contactValues["address"] through openLink; an empty address does nothing and
     * reports no event.
     */
    fun createAddressButton(
            viewLayout: ViewGroup,
            elements: ViewGroup,
            atlasViewport: ViewGroup
    ): ButtonEntry {
        val addresViewLayout = viewLayout.findViewById<View>(R.id.addresButton)
        val addresElements = elements.findViewById<View>(R.id.addresButton)

        val atlasBounds = relativeBounds(
                (addresElements as ViewGroup).findViewById<View>(R.id.buttonShadow),
                elements
        )
        val layoutBounds =
                relativeBounds((addresViewLayout as ViewGroup).findViewById<View>(R.id.buttonShadow), viewLayout)

        return ProjectionOverlay(layoutRect(addresViewLayout, atlasViewport))
                .run {
                    onSuccess = {
                        Log.w(
                                "CameraAR-vr",
                                "addresButton is Clicked"
                        )

                        val link = contactValues["address"] ?: ""

                        if (link.isNotEmpty()) {
                            clickEventName("ADDRESS").reportEvent(data.getStatParamsMarker(0))

                            currentActivity()?.let { link.openLink(it) }
                        }
                    }

                    setVisible(addresViewLayout.visibility != View.GONE)

                    ProjectionOverlay.postPending(this)

                    ButtonEntry(
                            "addresButton",
                            atlasBounds,
                            layoutBounds,
                            this
                    )
                }
    }

    /** Hides the empty blocks of the bound card; the plain card shows them all. */
    open fun adjustEmptyFields(group: ViewGroup) {}

    /**
     * Layout used when the model gives none; the methods above compare it with "vertical" and
     * "horizontal".
     */
    open fun defaultLayout() = "horizontal"

    /**
     * Video location used when the model gives none, which places the video after the content.
     */
    open fun defaultVideoLocation() = "after"

    /**
     * Gap in pixels between the video container and the content, read from a dimension resource.
     */
    open fun videoLayoutMargin(activity: Activity) =
            activity.resources.getDimension(R.dimen.visitka_videoLayout_margin_in_portr_layout).toInt()

    /**
     * Tapping opens contactValues["email"], which bindLayout has already prefixed with mailto:
     * when needed.
     */
    fun createEmailButton(
            viewLayout: ViewGroup,
            elements: ViewGroup,
            atlasViewport: ViewGroup
    ): ButtonEntry {
        val emailViewLayout = viewLayout.findViewById<View>(R.id.emailButton)
        val emailElements = elements.findViewById<View>(R.id.emailButton)

        val atlasBounds = relativeBounds(
                (emailElements as ViewGroup).findViewById<View>(R.id.buttonShadow),
                elements
        )
        val layoutBounds =
                relativeBounds((emailViewLayout as ViewGroup).findViewById<View>(R.id.buttonShadow), viewLayout)

        return ProjectionOverlay(layoutRect(emailViewLayout, atlasViewport))
                .run {
                    onSuccess = {
                        Log.w(
                                "CameraAR-vr",
                                "emailButton is Clicked"
                        )

                        val link = contactValues["email"] ?: ""

                        if (link.isNotEmpty()) {
                            clickEventName("EMAIL").reportEvent(data.getStatParamsMarker(0))

                            currentActivity()?.let { link.openLink(it) }
                        }
                    }
                    setVisible(emailViewLayout.visibility != View.GONE)
                    ProjectionOverlay.postPending(this)
                    ButtonEntry(
                            "emailButton",
                            atlasBounds,
                            layoutBounds,
                            this
                    )
                }
    }

    /**
     * Tapping opens the formatted phone value from contactValues; unlike the other buttons, it
     * uses the controller's ct as the context.
     */
    fun createPhoneButton(
            viewLayout: ViewGroup,
            elements: ViewGroup,
            atlasViewport: ViewGroup
    ): ButtonEntry {
        val phoneViewLayout = viewLayout.findViewById<View>(R.id.phoneButton)
        val phoneElements = elements.findViewById<View>(R.id.phoneButton)

        val layoutBounds =
                relativeBounds(
                        (phoneViewLayout as ViewGroup).findViewById<View>(R.id.buttonShadow),
                        viewLayout
                )
        val atlasBounds = relativeBounds(
                (phoneElements as ViewGroup).findViewById<View>(R.id.buttonShadow),
                elements
        )

        return ProjectionOverlay(layoutRect(phoneViewLayout, atlasViewport))
                .run {
                    onSuccess = {
                        Log.w(
                                "CameraAR-vr",
                                "phoneButton is Clicked"
                        )

                        val link = contactValues["phone"] ?: ""

                        if (link.isNotEmpty()) {
                            clickEventName("PHONE").reportEvent(data.getStatParamsMarker(0))

                            IGarreTixController.sharedInstance?.ct?.let { link.openLink(it) }
                        }
                    }
                    setVisible(phoneViewLayout.visibility != View.GONE)
                    ProjectionOverlay.postPending(this)
                    ButtonEntry(
                            "phoneButton",
                            atlasBounds,
                            layoutBounds,
                            this
                    )
                }
    }

    fun createSiteButton(
            viewLayout: ViewGroup,
            elements: ViewGroup,
            atlasViewport: ViewGroup
    ): ButtonEntry {
        val siteViewLayout = viewLayout.findViewById<View>(R.id.siteButton)
        val siteElements = elements.findViewById<View>(R.id.siteButton)

        val atlasBounds = relativeBounds(
                (siteElements as ViewGroup).findViewById<View>(R.id.buttonShadow),
                elements
        )
        val layoutBounds =
                relativeBounds((siteViewLayout as ViewGroup).findViewById<View>(R.id.buttonShadow), viewLayout)

        return ProjectionOverlay(layoutRect(siteViewLayout, atlasViewport))
                .run {
                    onSuccess = {
                        Log.w(
                                "CameraAR-vr",
                                "siteButton is Clicked"
                        )

                        val link = contactValues["site"] ?: ""

                        if (link.isNotEmpty()) {
                            clickEventName("SITE").reportEvent(data.getStatParamsMarker(0))

                            currentActivity()?.let { link.openLink(it) }
                        }
                    }
                    setVisible(siteViewLayout.visibility != View.GONE)
                    ProjectionOverlay.postPending(this)
                    ButtonEntry(
                            "siteButton",
                            atlasBounds,
                            layoutBounds,
                            this
                    )
                }
    }

    /**
     * Vertical cards fit 3 social buttons per row and all other layouts fit 4; bindLayout starts a
     * new row at every multiple of this count.
     */
    open fun socialButtonsPerRow(visitka: VisitkaModel) = when ((visitka.layout ?: defaultLayout()) == "vertical") {
        true -> 3
        false -> 4
    }

    /**
     * Turns a label such as "PHONE" into the statistics event name "VISITKA_PHONE_CLICK".
     */
    open fun clickEventName(value: String) = "VISITKA_${value}_CLICK"

    /**
     * Rebuilds buttonEntries from the live layout (viewLayout) and the rendered atlas (elements).
     * Both must contain the same ids, because each builder looks up the same button in both.
     */
    open fun initButtons(viewLayout: ViewGroup, elements: ViewGroup) {
        Log.w("CameraAR-vr", "initButtons $this")
        val markerViewPort: ViewGroup = viewLayout.findViewById(R.id.markerViewport)
        val atlasAvatarContainer: View = elements.findViewById(R.id.avatarContainer)
        val avatarContainer: View = viewLayout.findViewById(R.id.avatarContainer)
        val avatarAtlasBounds = relativeBounds(atlasAvatarContainer, elements)
        val avatarLayoutBounds = relativeBounds(avatarContainer, viewLayout)
        // The avatar gets a quad so it is drawn from the atlas, but its overlay is hidden so it
        // never takes taps.
        val avatarRenderer = ProjectionOverlay(layoutRect(avatarContainer, markerViewPort))
        avatarRenderer.setVisible(false)

        // The order here fixes each entry's vertex slot and its place in touchables: avatar,
        // phone, add contact, email, site, address, then the social buttons.
        val rendererTemp = arrayListOf(
                ButtonEntry("avatarContainer", avatarAtlasBounds, avatarLayoutBounds, avatarRenderer),
                createPhoneButton(viewLayout, elements, markerViewPort),
                createAddContactButton(viewLayout, elements, markerViewPort),
                createEmailButton(viewLayout, elements, markerViewPort),
                createSiteButton(viewLayout, elements, markerViewPort),
                createAddressButton(viewLayout, elements, markerViewPort)
        )
        addSocialButtons(rendererTemp, viewLayout, elements, markerViewPort)
        buttonEntries = rendererTemp.toTypedArray()
    }

    /**
     * Builds the social link table only once; later calls return at once.
     */
    fun initSocialLinks() {
        if (this.socialLinks != null) return

        // findSocialLink takes the first matching entry, so the catch-all "noname" entry is last
        // and every specific matcher is tried before it.
        this.socialLinks = arrayListOf(
                SocialLink(
                        "vk",
                        VkMatcher,
                        R.drawable.icon_vk_new,
                        R.id.vkButton,
                        "VK"
                ),
                SocialLink(
                        "in",
                        InstagramMatcher,
                        R.drawable.icon_instagram_new,
                        R.id.instagramButton,
                        "INSTAGRAM"
                ),
                SocialLink(
                        "fa",
                        FacebookMatcher,
                        R.drawable.icon_facebook_new,
                        R.id.facebookButton,
                        "FACEBOOK"
                ),
                SocialLink(
                        "yo",
                        YoutubeMatcher,
                        R.drawable.icon_youtube_new,
                        R.id.youtubeButton,
                        "YOUTUBE"
                ),
                SocialLink(
                        "tw",
                        CleanedStringMapper,
                        R.drawable.icon_twitter_new,
                        R.id.twitterButton,
                        "TWITTER"
                ),
                SocialLink(
                        "wh",
                        NormalizedStringMapper,
                        R.drawable.icon_whatsapp_new,
                        R.id.whatsAppButton,
                        "WHATSAPP"
                ),
                SocialLink(
                        "te",
                        TrimmedStringMapper,
                        R.drawable.icon_telegram_new,
                        R.id.telegramButton,
                        "TELEGRAM"
                ),
                SocialLink(
                        "vi",
                        ViberMatcher,
                        R.drawable.icon_viber_new,
                        R.id.viberButton,
                        "VIBER"
                ),
                SocialLink(
                        "od",
                        LowercaseStringMapper,
                        R.drawable.icon_odnoklassniki_new,
                        R.id.odnoklassnikiButton,
                        "ODNOKLASSNIKI"
                ),
                SocialLink(
                        "li",
                        LinkedInMatcher,
                        R.drawable.icon_linkedIn_new,
                        R.id.linkedInButton,
                        "LINKEDIN"
                ),
                SocialLink(
                        "noname",
                        AlwaysTrueMatcher,
                        R.drawable.icon_noname_new,
                        R.id.nonameButton,
                        "NONAME"
                )
        )
    }

    fun findSocialLink(url: String): SocialLink? {
        initSocialLinks()

        // first throws NoSuchElementException when no matcher returns true; a null list gives
        // null.
        return socialLinks?.first { it.matcher?.invoke(url) == true }
    }

    /**
     * Renders the layout to a bitmap and, when an atlas layout exists, builds the button entries
     * from the live view and the atlas, then posts a UI task to the main thread. A non-ViewGroup
     * view yields null.
     */
    final override fun renderToBitmap(view: View?, bitmap: Bitmap?): Bitmap? {
        if (view !is ViewGroup) return null

        val rendered = super.renderToBitmap(view, bitmap)
        val atlas = atlasLayout ?: return rendered
        initButtons(view, atlas)
        Handler(Looper.getMainLooper()).post(UiTaskRunnable(2, this))
        return rendered
    }

    /**
     * Binds the live card. Orientation and viewport size come first and the video is placed before
     * the contact info, because bindContactInfo's avatar margin assumes the video location. Social
     * buttons are tagged with buttonTag so addSocialButtons can find them later.
     */
    override fun bindLayout(view: View?) {
        if (view !is ViewGroup) return

        val activity = MyApp.currentActivity?.get() ?: return
        val visitka = data.meta.visitka ?: return

        applyContentOrientation(view, visitka, activity)
        applyMarkerViewportSize(view, visitka, activity)

        placeVideoLayout(view, visitka, activity)

        bindContactInfo(view, visitka, activity)
        adjustEmptyFields(view)

        initSocialLinks()

        // Raw values are kept next to the display forms: the add-contact intent uses the raw email
        // and phone, while the buttons open the display forms.
        contactValues = HashMap<String, String>().apply {
            val phone = visitka.phone
            put("phone", phone?.formatPhone() ?: "")
            put("phone_raw", phone ?: "")
            val email = visitka.email
            put("email", email?.let { if (it.isBlank() || it.startsWith("mailto:")) it else "mailto:$it" } ?: "")
            put("email_raw", email ?: "")
            val site = visitka.site?.let {
                if (!it.isBlank() && !it.startsWith("http://") && !it.startsWith("https://")) "http://$it" else it
            }
            put("site", site ?: "")
            put("address", visitka.address ?: "")
            put("addContact", phone?.formatPhone() ?: "")
        }

        val context: Context = MyApp.currentActivity?.get() ?: return
        val visitkaModel = data.meta.visitka ?: return
        val layoutType = visitkaModel.layout ?: defaultLayout()
        val noEmail = visitkaModel.email.isNullOrEmpty()
        val noSite = visitkaModel.site.isNullOrEmpty()
        val noAddress = visitkaModel.address.isNullOrEmpty()
        val noPhone = visitkaModel.phone.isNullOrEmpty()

        // A negative offset lets the social buttons take the free slots of the contact row
        var offset = if (noEmail) -1 else 0
        // offset is minus the number of missing email, site and address buttons, so with two of
        // them missing it is -2 and two free slots exist in the contact row.
        if (noSite) offset--
        if (noAddress) offset--
        val freeSlots = Math.abs(offset)
        val socials = visitkaModel.social
        // If there are more non-blank socials than free slots, offset resets to 0 and every social
        // goes into new rows. Otherwise the last position, offset + count - 1, stays below 0, so
        // all socials fit in the contact row and no new row is made.
        val socialCount = socials?.filter { !it.isNullOrEmpty() && !it.isBlank() }?.size ?: 0
        if (freeSlots < socialCount) offset = 0

        val contactButtonsLayout = view.findViewById<LinearLayout>(R.id.contactButtonsLayout) ?: return
        var socialContainer: ViewGroup = view.findViewById<LinearLayout>(R.id.socialLayout) ?: return
        val verticalSocialContainer: ViewGroup =
                view.findViewById<LinearLayout>(R.id.socialLayoutVertical) ?: return
        // Vertical cards put social rows into the vertical container; both containers must exist,
        // or binding stops here.
        if (layoutType == "vertical") {
            socialContainer = verticalSocialContainer
        }

        view.findViewById<ViewGroup>(R.id.emailButton)?.visibility = if (noEmail) View.GONE else View.VISIBLE
        view.findViewById<ViewGroup>(R.id.siteButton)?.visibility = if (noSite) View.GONE else View.VISIBLE
        view.findViewById<ViewGroup>(R.id.addresButton)?.visibility = if (noAddress) View.GONE else View.VISIBLE
        view.findViewById<ViewGroup>(R.id.phoneButton)?.visibility = if (noPhone) View.GONE else View.VISIBLE
        // The contact row stays visible when it holds any contact button or when socials are moved
        // into it (offset < 0); the phone button does not count.
        contactButtonsLayout.visibility =
                if (!noEmail || !noSite || !noAddress || offset < 0) View.VISIBLE else View.GONE
        showAddContactButton(view)

        // A negative offset starts filling in the contact row; otherwise currentRow is null until
        // the first new row is created at position 0.
        val firstRowLayout: ViewGroup? = if (offset >= 0) null else contactButtonsLayout
        val inflater = LayoutInflater.from(context)
        val perRow = socialButtonsPerRow(visitkaModel)
        if (socials != null) {
            var currentRow: ViewGroup? = firstRowLayout
            var isFirstRow = true
            socials.filter { !it.isNullOrEmpty() && !it.isBlank() }.forEachIndexed { index, social ->
                val position = offset + index
                // Inflated without a parent, so the LinearLayout params set below are the ones
                // used when it is added to a row.
                val buttonView = inflater.inflate(R.layout.visitka_social_button, null) as? FrameLayout
                // The tag uses the index within the filtered list, which matches the index
                // addSocialButtons uses, so duplicate links still get distinct tags.
                buttonView?.tag = buttonTag(index, social)

                val buttonWidth = context.resources.getDimension(R.dimen.visitka_social_button_size).toInt()
                val buttonHeight = context.resources.getDimension(R.dimen.visitka_social_button_size).toInt()
                val buttonMargin = context.resources.getDimension(R.dimen.visitka_social_button_margin).toInt()
                val buttonParams = LinearLayout.LayoutParams(buttonWidth, buttonHeight)
                buttonParams.leftMargin = buttonMargin
                buttonView?.layoutParams = buttonParams
                buttonView?.requestLayout()

                val indicator = buttonView?.findViewById<ImageView>(R.id.selectionIndicator)
                indicator?.visibility = View.INVISIBLE

                // A new row begins at each non-negative multiple of perRow: with offset 0 and 4
                // per row, positions 0 and 4 each open a row, and positions 1 to 3 join the first.
                if (position >= 0 && position % perRow == 0) {
                    val row = LinearLayout(context)
                    row.orientation = LinearLayout.HORIZONTAL
                    row.clipChildren = false
                    val rowParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Only the first row created gets the first-row top margin; later rows get the
                    // regular row margin.
                    if (isFirstRow) {
                        rowParams.topMargin =
                                context.resources.getDimension(R.dimen.visitka_social_first_row_margin).toInt()
                        isFirstRow = false
                    } else {
                        rowParams.topMargin =
                                context.resources.getDimension(R.dimen.visitka_social_row_margin).toInt()
                    }
                    row.layoutParams = rowParams
                    socialContainer.addView(row)
                    currentRow = row
                }
                currentRow?.addView(buttonView)
            }
        }
    }

    /**
     * Binds the atlas copy of the card and gives social links that have no known network their own
     * grid slot, visitkaButton1 through visitkaButton8, in that order.
     */
    override fun bindAtlasLayout(viewLayout: ViewGroup) {
        val activity = MyApp.currentActivity?.get() ?: return
        val visitka = data.meta.visitka ?: return

        bindContactInfo(viewLayout, visitka, activity)
        adjustEmptyFields(viewLayout)
        val gridStack = arrayOf(
                R.id.visitkaButton1,
                R.id.visitkaButton2,
                R.id.visitkaButton3,
                R.id.visitkaButton4,
                R.id.visitkaButton5,
                R.id.visitkaButton6,
                R.id.visitkaButton7,
                R.id.visitkaButton8
        ).toMutableList()

        // Skips everything once all eight slots are taken; later links get no atlas icon.
        visitka.social?.filter { !it.isNullOrEmpty() && !it.isBlank() }?.forEachIndexed { _, social ->
            if (gridStack.isEmpty() || social == null) return@forEachIndexed
            val found = arrayListOf(false)
            val context: Context? = currentActivity()
            var findStatus: Drawable? = null
            if (context != null) {
                // Only links that resolve to the noname icon can set found[0], so only they take a
                // grid slot; known networks keep their fixed atlas views, which addSocialButtons
                // looks up by viewId.
                val iconRes = findSocialLink(social)?.iconRes ?: R.drawable.icon_noname_new
                if (iconRes == R.drawable.icon_noname_new) {
                    // The icon file is read from the order folder named by the id's numeric part
                    // padded to ten digits, so 42 gives "orders/id0000000042/" and the file name
                    // derived from the link.
                    val orderUrl = "orders/id${String.format("%010d", data.meta.id.getIntPartOfQR())}/${social.toSocialUrl().toIconFileName()}"
                    val canonicalPath = File(context.filesDir, orderUrl).canonicalPath

                    if (canonicalPath == null) {
                        findStatus = ResourcesCompat.getDrawable(context.resources, iconRes, null)
                    } else {
                        val context1 = MyApp.currentActivity?.get()
                        Log.w(
                                "CameraAR-vr",
                                "$orderUrl exist: " + (context1?.let { it1 -> File(it1.filesDir, orderUrl).exists() }
                                        ?: false)
                        )

                        // tel: and mailto: links use bundled phone and email bitmaps; other links
                        // decode the downloaded icon file and round it with roundedPercent(0.5f).
                        val decodedData: Bitmap? = if (social.hasUrlScheme() && social.startsWith("tel:")) {
                            (currentActivity()?.resources?.let {
                                ResourcesCompat.getDrawable(it, R.drawable.ic_registration_form_phone_decoded, null) as? BitmapDrawable
                            })
                                    ?.bitmap
                        } else if (social.hasUrlScheme() && social.startsWith("mailto:")) {
                            (currentActivity()?.resources?.let {
                                ResourcesCompat.getDrawable(it, R.drawable.ic_registration_form_email_decoded, null) as? BitmapDrawable
                            })
                                    ?.bitmap
                        } else {
                            val absolutePath = File(canonicalPath).absolutePath

                            var inputStreamAvatar: FileInputStream? = null

                            // Any exception while opening or decoding gives a null bitmap, and the
                            // stream is closed in finally either way.
                            val bitmap: Bitmap? = try {
                                inputStreamAvatar = FileInputStream(File(absolutePath))
                                BitmapFactory.decodeStream(inputStreamAvatar, Rect(0, 0, 0, 0), null)
                            } catch (e: Exception) {
                                null
                            } finally {
                                try {
                                    inputStreamAvatar?.close()
                                } catch (e: Exception) {
                                    Log.e("InputStream", "close fail " + e)
                                }
                            }

                            bitmap?.roundedPercent(0.5f)
                        }

                        // found[0] records whether a custom bitmap was obtained; without one the
                        // link gets the fallback drawable but takes no slot.
                        if (found.isNotEmpty()) found[0] = decodedData != null

                        findStatus = if (decodedData == null) {
                            ResourcesCompat.getDrawable(context.resources, iconRes, null)
                        } else {
                            BitmapDrawable(context.resources, decodedData)
                        }
                    }
                } else {
                    findStatus = ResourcesCompat.getDrawable(context.resources, iconRes, null)
                }
            }

            if (findStatus != null && found[0]) {
                val buttonView = viewLayout.findViewById<VisitkaButtonCircle>(gridStack.first())
                buttonView.findViewById<ImageView>(R.id.iconSocialNetwork).setImageDrawable(findStatus)

                // The slot id leaves the stack and is stored for the link, so addSocialButtons can
                // point a noname link at that atlas view.
                clickActions[social] = gridStack.removeAt(0)
            }
        }
    }

    /**
     * Lets the superclass dispose first, then flushes each button overlay and drops the entries
     * and touchables, so no stale colliders are tested after disposal.
     */
    final override fun dispose() {
        super.dispose()
        buttonEntries.forEach {
            it.renderer.flushPending()
        }
        buttonEntries = arrayOf()

        touchables.clear()

        Log.w("CameraAR-vr", "dispose $this")
    }

    final override fun fragmentShader(): String? {
        return fragmentShaderSource
    }

    override fun layoutResId(): Int {
        return R.layout.visitka_layout
    }

    /**
     * When the marker is found again, each button overlay is posted once more, undoing the flush
     * done in lostBehaviour.
     */
    final override fun foundBehaviour() {
        super.foundBehaviour()

        Log.w("CameraAR-vr", "foundBehaviour buttonRenderers.count: ${buttonEntries.size}")
        buttonEntries.forEach {
            ProjectionOverlay.postPending(it.renderer)
        }
    }

    override fun atlasLayoutResId(): Int {
        return R.layout.visitka_atlas
    }

    final override fun vertexShader(): String? {
        return vertexShaderSource
    }

    /**
     * Adds every button overlay to touchables when there are fewer touchables than entries; with
     * no entries nothing is added.
     */
    final override fun initCollidersIfNeed() {
        if (touchables.size < buttonEntries.size) {
            if (buttonEntries.isNotEmpty()) {
                buttonEntries.forEach {
                    touchables.add(it.renderer)
                }
            }
        }
    }

    /**
     * Flushes the button overlays when tracking is lost but keeps the entries, so foundBehaviour
     * can post them again.
     */
    final override fun lostBehaviour() {
        super.lostBehaviour()

        Log.w("CameraAR-vr", "lostBehaviour buttonRenderers.count: ${buttonEntries.size}")
        buttonEntries.forEach {
            it.renderer.flushPending()
        }
    }

    final override fun onPrepare() {}

    /**
     * Draws six vertices per button entry, matching the 36 floats per entry that updateVertices
     * writes; with no entries the superclass draws its own geometry.
     */
    final override fun drawVertices() {
        if (buttonEntries.isNotEmpty()) {
            GlGeometry.prepare()
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, buttonEntries.size * 6)
        } else {
            super.drawVertices()
        }
    }

    /**
     * Looks up the extra "dim" attribute that bindVertexAttributes needs, after the superclass has
     * set up the program.
     */
    final override fun onProgramCreated(programId: Int) {
        super.onProgramCreated(programId)

        dimAttribLocation = GLES20.glGetAttribLocation(programId, "dim")
    }

    /**
     * Alpha blending is enabled only while fade is below 1, when the fragment shader's alpha cut
     * and brightening are visible.
     */
    final override fun setupRenderState() {
        super.setupRenderState()
        if (fade < 1f) {
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    /**
     * Tests taps by calling drawFrame on each touchable overlay; an exception is logged and stops
     * the remaining touchables, and raycastResult is set to true in every case.
     */
    final override fun raycastColliders(
            cameraProj: Matrix44F,
            inverseGlobalTranslate: Matrix44F,
            viewportSize: Vec2F
    ) {

        try {
            touchables.forEachIndexed { _, o ->
                o.drawFrame(cameraProj!!, inverseGlobalTranslate!!, viewportSize!!)
            }
        } catch (e: Exception) {
            Log.w("CameraAR-vr", e.localizedMessage ?: "")
        }
        raycastResult = true
    }

    /**
     * Depth testing is turned off, so the card quads draw in buffer order regardless of depth.
     */
    final override fun setupDepthTest() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    }

    /**
     * Every vertex is 6 floats (24 bytes): coord takes 3 at byte offset 0, texcoord 2 at offset 12
     * and dim 1 at offset 20, matching the arrays built in updateVertices.
     */
    final override fun bindVertexAttributes() {
        GLES20.glUseProgram(program)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
        GLES20.glEnableVertexAttribArray(coordAttrib)
        GLES20.glEnableVertexAttribArray(texcoordAttrib)
        GLES20.glEnableVertexAttribArray(dimAttribLocation)

        GLES20.glVertexAttribPointer(coordAttrib, 3, GLES20.GL_FLOAT, false, 4 * 6, 0)
        GLES20.glVertexAttribPointer(texcoordAttrib, 2, GLES20.GL_FLOAT, false, 4 * 6, 4 * 3)
        GLES20.glVertexAttribPointer(dimAttribLocation, 1, GLES20.GL_FLOAT, false, 4 * 6, 4 * 5)
    }

    /**
     * Rebuilds the vertex buffer from the marker size and each entry's bounds on every call, and
     * also scales the fade values.
     */
    final override fun updateVertices(markerSize: Vec2F) {
        val sz = markerSize.data
        val markerWidth = sz[0]
        val markerHeight = sz[1]

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)

        // Scale the fade of this layout and of the video by fadeFactor.
        fade *= fadeFactor
        // fade is multiplied in place on every call, so the factor compounds: with fadeFactor 0.9
        // a fade of 1 becomes 0.81 after two calls, and a fadeFactor of 1 leaves both fades
        // unchanged.
        val fade2 = (videoRenderer?.fade ?: 0f) * fadeFactor
        videoRenderer?.fade = fade2

        // Six vertices (two triangles) per button, each: x, y, z, u, v, dim
        val coord =
                if (buttonEntries.isNotEmpty()) {
                    // 36 floats per entry, namely 6 vertices of 6 values each; drawVertices relies
                    // on this count.
                    FloatArray(6 * buttonEntries.size * 6) { 0f }.also {
                        val middleRight = floatArrayOf(markerWidth / 2f, markerHeight / 2f)
                        val bottomRight = floatArrayOf(markerWidth / 2f, -markerHeight / 2f)
                        val bottomLeft = floatArrayOf(-markerWidth / 2f, -markerHeight / 2f)
                        val topLeft = floatArrayOf(-markerWidth / 2f, markerHeight / 2f)
                        buttonEntries.forEachIndexed { index, rendererTemp ->
                            val renderer = rendererTemp.renderer
                            // A tracking overlay that has drawn at least one frame gets dim 0.5,
                            // which halves its colour in the fragment shader; other buttons keep
                            // full colour.
                            val dim = if (renderer.frameCount > 0 && renderer.tracking) 0.5f else 1.0f

                            // Positions come from atlasBounds, the fractions of the live layout,
                            // as x = W/2 - f*W and y = H/2 - f*H, so fraction 0 lies at +W/2,
                            // +H/2. For W = 2, H = 1, left 0.1 and top 0.2, this corner is at
                            // (0.8, 0.3). Texture coordinates come from layoutBounds, the
                            // fractions of the atlas.
                            val topRight = floatArrayOf(
                                    middleRight[0] - rendererTemp.atlasBounds.left * markerWidth,
                                    middleRight[1] - rendererTemp.atlasBounds.top * markerHeight,
                                    0f, rendererTemp.layoutBounds.left, rendererTemp.layoutBounds.top, dim
                            )
                            val bottomRightTemp = floatArrayOf(
                                    bottomRight[0] - rendererTemp.atlasBounds.left * markerWidth,
                                    bottomRight[1] + (1 - rendererTemp.atlasBounds.bottom) * markerHeight,
                                    0f, rendererTemp.layoutBounds.left, rendererTemp.layoutBounds.bottom,
                                    dim
                            )
                            val bottomLeftTemp = floatArrayOf(
                                    bottomLeft[0] + (1 - rendererTemp.atlasBounds.right) * markerWidth,
                                    bottomLeft[1] + (1 - rendererTemp.atlasBounds.bottom) * markerHeight,
                                    0f, rendererTemp.layoutBounds.right,
                                    rendererTemp.layoutBounds.bottom, dim
                            )
                            val topLeftTemp = floatArrayOf(
                                    topLeft[0] + (1 - rendererTemp.atlasBounds.right) * markerWidth,
                                    topLeft[1] - rendererTemp.atlasBounds.top * markerHeight, 0f,
                                    rendererTemp.layoutBounds.right, rendererTemp.layoutBounds.top,
                                    dim
                            )

                            // First triangle: the corner built from the left and top fractions,
                            // then left/bottom, then right/bottom.
                            it[index * 36 + 0] = topRight[0]
                            it[index * 36 + 1] = topRight[1]
                            it[index * 36 + 2] = topRight[2]
                            it[index * 36 + 3] = topRight[3]
                            it[index * 36 + 4] = topRight[4]
                            it[index * 36 + 5] = topRight[5]

                            it[index * 36 + 6] = bottomRightTemp[0]
                            it[index * 36 + 7] = bottomRightTemp[1]
                            it[index * 36 + 8] = bottomRightTemp[2]
                            it[index * 36 + 9] = bottomRightTemp[3]
                            it[index * 36 + 10] = bottomRightTemp[4]
                            it[index * 36 + 11] = bottomRightTemp[5]

                            it[index * 36 + 12] = bottomLeftTemp[0]
                            it[index * 36 + 13] = bottomLeftTemp[1]
                            it[index * 36 + 14] = bottomLeftTemp[2]
                            it[index * 36 + 15] = bottomLeftTemp[3]
                            it[index * 36 + 16] = bottomLeftTemp[4]
                            it[index * 36 + 17] = bottomLeftTemp[5]

                            // Second triangle: the left/top corner again, then right/bottom, then
                            // right/top, which closes the quad.
                            it[index * 36 + 18] = topRight[0]
                            it[index * 36 + 19] = topRight[1]
                            it[index * 36 + 20] = topRight[2]
                            it[index * 36 + 21] = topRight[3]
                            it[index * 36 + 22] = topRight[4]
                            it[index * 36 + 23] = topRight[5]

                            it[index * 36 + 24] = bottomLeftTemp[0]
                            it[index * 36 + 25] = bottomLeftTemp[1]
                            it[index * 36 + 26] = bottomLeftTemp[2]
                            it[index * 36 + 27] = bottomLeftTemp[3]
                            it[index * 36 + 28] = bottomLeftTemp[4]
                            it[index * 36 + 29] = bottomLeftTemp[5]

                            it[index * 36 + 30] = topLeftTemp[0]
                            it[index * 36 + 31] = topLeftTemp[1]
                            it[index * 36 + 32] = topLeftTemp[2]
                            it[index * 36 + 33] = topLeftTemp[3]
                            it[index * 36 + 34] = topLeftTemp[4]
                            it[index * 36 + 35] = topLeftTemp[5]
                        }
                    }
                } else {
                    // Without buttons, one quad covers the whole marker with dim 1; texture u = 0
                    // sits at x = +W/2, the same direction the button quads use.
                    floatArrayOf(
                            markerWidth / 2, markerHeight / 2, 0f, 0f, 0f, 1f, markerWidth / 2,
                            -markerHeight / 2, 0f, 0f, 1f, 1f, -markerWidth / 2, -markerHeight / 2, 0f, 1f,
                            1f, 1f, markerWidth / 2, markerHeight / 2, 0f, 0f, 0f, 1f, -markerWidth / 2,
                            -markerHeight / 2, 0f, 1f, 1f, 1f, -markerWidth / 2, markerHeight / 2, 0f, 1f,
                            0f, 1f
                    )
                }

        // The size is given in bytes, four per float.
        val buffer = FloatBuffer.wrap(coord)
        GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER,
                buffer.limit() * 4,
                buffer,
                GLES20.GL_DYNAMIC_DRAW
        )
    }

    /**
     * Recomputes this layout's rectangle inside the marker viewport and, when there is video,
     * moves the video rectangle into the video view's place.
     */
    final override fun updateLayout(viewLayout: ViewGroup) {
        val markerViewport: ViewGroup = viewLayout.findViewById(R.id.markerViewport)

        layout = layoutRect(viewLayout, markerViewport)

        if (hasVideo()) {
            videoRect?.let {

                val videoViewport: ViewGroup = viewLayout.findViewById(R.id.videoLayout)
                val videoLayoutRect = layoutRect(videoViewport, markerViewport)

                // Offsets by the video view's x and y and scales by its width and height; for
                // example [0, 0, 1, 1] with a view rectangle [0.5, 0.1, 0.4, 0.8] becomes [0.5,
                // 0.1, 0.4, 0.8].
                it[0] += videoLayoutRect[0]
                it[1] += videoLayoutRect[1]
                it[2] *= videoLayoutRect[2]
                it[3] *= videoLayoutRect[3]

                // After the video layout is refreshed, its colliders are cleared and rebuilt so
                // taps use the new rectangle.
                videoRenderer?.let { renderer ->
                    renderer.updateLayoutByFitLerp()

                    renderer.touchables?.clear()
                    renderer.initCollidersIfNeed()
                }
            }
        }
    }

    /**
     * Adds the avatar file as a contact photo row only when the name is non-empty and the file
     * exists in the order directory; with no controller context it adds nothing.
     */
    open fun addAvatarContactValues(arr: ArrayList<ContentValues>, viewLayout: ViewGroup) {
        val fileName = data.meta.visitka?.avatar ?: ""
        val context: Context = IGarreTixController.sharedInstance?.ct ?: return
        val orderDir = context.getIDDirectoryURL(data.meta.id.getIntPartOfQR())
        val avatarFile = File(orderDir, fileName)
        if (fileName.isNotEmpty() && avatarFile.exists()) {
            val contentValueAvatar = ContentValues()
            contentValueAvatar.put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
            )
            // The whole avatar file is read into memory as the photo bytes.
            contentValueAvatar.put(ContactsContract.CommonDataKinds.Photo.PHOTO, avatarFile.readBytes())
            arr.add(contentValueAvatar)
        }
    }

    /**
     * Appends one ButtonEntry per non-blank social link, pairing the tagged live button with its
     * atlas view. It ends at once if the controller context or the social list is missing.
     */
    fun addSocialButtons(
            rendererTemp: ArrayList<ButtonEntry>,
            viewLayout: ViewGroup,
            elements: ViewGroup,
            atlasViewport: ViewGroup
    ) {
        val socials = data.meta.visitka?.social
        val ct: Context = IGarreTixController.sharedInstance?.ct ?: return
        if (socials == null) return

        socials.filter { !it.isNullOrEmpty() && !it.isBlank() }.forEachIndexed { index, social ->
            val tag = buttonTag(index, social)
            val socialLink = findSocialLink(social ?: "")
            // A link with no table match falls back to the vk atlas view; a noname link uses the
            // grid slot bindAtlasLayout stored in clickActions, if one exists.
            var elementID = socialLink?.viewId ?: R.id.vkButton
            if (elementID == R.id.nonameButton) {
                clickActions[social]?.let { elementID = it }
            }

            // This return leaves addSocialButtons itself, not just this item, so a missing tagged
            // button or atlas view also skips every later social link.
            val buttonLayout: ViewGroup = viewLayout.findViewWithTag(tag) ?: return
            val buttonAtlas: ViewGroup = elements.findViewById(elementID) ?: return

            val key = socialLink?.key ?: ""
            val label = socialLink?.label ?: ""
            val link = social?.toSocialUrl() ?: ""

            val atlasBounds = relativeBounds(buttonAtlas.findViewById<View>(R.id.buttonShadow), elements)
            val layoutBounds = relativeBounds(buttonLayout.findViewById<View>(R.id.buttonShadow), viewLayout)

            val renderer = ProjectionOverlay(layoutRect(buttonLayout, atlasViewport))
            // The tap reports an event such as "VISITKA_VK_CLICK" and opens the link with the
            // context captured when the button was built; an empty link does nothing.
            renderer.onSuccess = {
                Log.w(
                        "CameraAR-vr",
                        "${key}Button is Clicked"
                )
                if (link.isNotEmpty()) {
                    clickEventName(label).reportEvent(data.getStatParamsMarker(0))
                    link.openLink(ct)
                }
            }
            renderer.setVisible(buttonLayout.visibility != View.GONE)
            ProjectionOverlay.postPending(renderer)
            rendererTemp.add(ButtonEntry(key, atlasBounds, layoutBounds, renderer))
        }
    }

    /**
     * One social network entry: the key is used as the ButtonEntry label, the matcher picks the
     * entry for a link, and the icon, atlas view id and statistics label go with it.
     */
    class SocialLink(
            val key: String,
            val matcher: ((String) -> Boolean)?,
            val iconRes: Int,
            val viewId: Int,
            val label: String
    )

    /**
     * The label is only a constructor parameter and is not kept. layoutBounds holds the bounds
     * relative to the atlas view and atlasBounds the bounds relative to the live layout, as every
     * builder here passes them.
     */
    class ButtonEntry(
            label: String,
            val layoutBounds: RectF,
            val atlasBounds: RectF,
            val renderer: ProjectionOverlay
    )
}
