/*
 * Shows a single product screen that needs both a product and its owning profile before anything
 * is drawn. onCreate takes the product, profile, ids and origin from the intent extras and hands
 * off to unlockScreen. unlockScreen checks what is still missing and calls lockScreen, which shows
 * the lock plane and starts ProductApi or CatalogLoader; their results go to ProductDataCallback
 * or ProfileDataCallback. Once both objects are present, unlockScreen hides the lock plane and
 * builds the product list, review block, title, footer, signal subscriptions and analytics.
 */
package ru.talvomex.mmrs.profiles

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import app.activation.BuildType
import app.activation.AppConstants
import androidx.lifecycle.lifecycleScope
import app.profiles.CatalogLoader
import app.profiles.ProductApi
import app.profiles.ProfileAdapterItem
import app.profiles.ProfileData
import app.profile.ui.ActionObserver
import app.profile.ui.ProfileDataCallback
import app.profile.ui.NavigationObserver
import app.profile.ui.ProductDataCallback
import app.profile.ui.ReviewHolder
import app.profile.ui.TitleViewHolder
import app.profile.ui.statisticUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.saveStringPrefAndCookie
import ru.talvomex.mmrs.Menu
import ru.talvomex.mmrs.initUIFooter
import ru.talvomex.mmrs.weakObserve
import unnamed.ProductData

class ProductActivity : BaseActivity() {

    /**
     * Origin taken from the "from" extra; it is used only in the release-build "open_product"
     * event, as "undefined" when absent.
     */
    private var from: String? = null

    var productId: Int? = null
    var notificationId: Int? = null

    var profileData: ProfileData? = null

    var productData: ProductData? = null // from bundle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.content_product)

        intent.extras?.getInt("i", 0)
        ProfileData.fromJsonString(intent.extras?.getString("profileData"))?.let {
            profileData = it
        }

        // A product from the bundle also sets productId, which an explicit "productId" extra below
        // can still override.
        ProductData.fromJsonString(intent.extras?.getString("productData"))?.let {
            productData = it

            productId = it.productId
        }

        // The default keeps the id taken from productData, or -1 if there is none. -1 then becomes
        // null, so unlockScreen ends up passing 0 to lockScreen. If extras is null, productId
        // becomes null directly.
        productId = intent.extras?.getInt("productId", productId ?: -1)

        if (productId == -1) {
            productId = null
        }

        // -1 is the "absent" sentinel here too; null means the screen was not opened with a
        // notification.
        notificationId = intent.extras?.getInt("notificationId", -1)
        if (notificationId == -1) {
            notificationId = null
        }
        from = intent.extras?.getString("from")

        unlockScreen()
    }

    /**
     * Loads the missing product or profile first; once both are present, shows the product
     */
    fun unlockScreen() {
        // The product is checked first because the profile lookup below needs
        // productData.companyId.
        if (productData == null) {
            lockScreen(productId ?: 0, "product")
            return
        }
        if (profileData == null) {
            lockScreen(productData?.companyId ?: 0, "profile")
            return
        }
        // Logs the current call stack for diagnostics; nothing is thrown.
        Log.w("CameraAR-pa", "unlockScreen: " + Log.getStackTraceString(Exception()))
        // lock plane
        findViewById<View>(R.id.lock_plane)?.apply {
            visibility = View.GONE
            Log.w("CameraAR-pa", "unlockScreen: END lockPlane.visibility:" + this.visibility)
        }

        productData?.loadRecentNotification()

        // Persists the product name; the name is stored as an empty string when it is null.
        saveStringPrefAndCookie("info_product", productData?.name ?: "", false)

        // RECYCLER VIEW: ProductActivity
        findViewById<RecyclerView>(R.id.rv_product)?.let {

            // MAIN ADAPTER: ProductActivity
            val baseItem = ProfileAdapterItem(0).apply {
                profileData = this@ProductActivity.profileData
            }
            // The five items carry the same product and profile and differ only in their type
            // code, which ProductViewHolderFactory receives through the pack.
            productData?.let { productData1 ->
                val dataPack = ProfileAdapterItemsPack(0).apply {
                    items.addAll(
                        listOf(
                            // Product
                            ProfileAdapterItem(111).apply {
                                productData = productData1
                                profileData = baseItem.profileData
                            },
                            ProfileAdapterItem(112).apply {
                                productData = productData1
                                profileData = baseItem.profileData
                            },
                            ProfileAdapterItem(113).apply {
                                productData = productData1
                                profileData = baseItem.profileData
                            },
                            ProfileAdapterItem(114).apply {
                                productData = productData1
                                profileData = baseItem.profileData
                            },
                            ProfileAdapterItem(115).apply {
                                productData = productData1
                                profileData = baseItem.profileData
                            },
                        )
                    )
                }

                it.adapter = ProductViewHolderFactory(dataPack)
            }
            // The layout manager is set even when no adapter was attached.
            it.layoutManager = LinearLayoutManager(this@ProductActivity)
        }

        // INFO SCREEN
        findViewById<ViewGroup>(R.id.root_review)?.let {
            // Review and title are bound outside the RecyclerView, each with its own fresh item
            // that carries both data objects.
            ReviewHolder(it).apply {
                bind(ProfileAdapterItem(0).apply {
                    profileData = this@ProductActivity.profileData
                    productData = this@ProductActivity.productData
                })
            }
        }
        //set profile title
        findViewById<ViewGroup>(R.id.product_title_container)?.let { container ->
            TitleViewHolder(container).apply {
                this.container = container
                this.bind(ProfileAdapterItem(0).apply {
                    profileData = this@ProductActivity.profileData
                    productData = this@ProductActivity.productData
                })
            }
        }


        initUIFooter(arrayOf(Menu.CONTACTS))

        // подпишемся на навигацию
        AppConstants.profileSignal.weakObserve(this, NavigationObserver(this, 1))
        AppConstants.navigationSignal.weakObserve(this, ActionObserver(2, this))

        // Runs statisticUpdate on the IO dispatcher inside lifecycleScope, so it is cancelled when
        // the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) { statisticUpdate(this@ProductActivity) }
        // The event is reported only on release builds, and only when the product, the profile
        // email and the product name are all non-null.
        if (QrActivator.buildType == BuildType.RELEASE) productData?.let { product ->
            profileData?.email?.let { email ->
                product.name?.let { name ->
                    val from = this@ProductActivity.from ?: "undefined"
                    val deviceId = this.getAppDeviceId()
                    "open_product".reportEvent(mapOf(
                            "info_profile" to email,
                            "info_product" to name,
                            "from" to from,
                            "Device_ID" to deviceId,
                        )
                    )
                }
            }
        }
    }

    /**
     * Each loader is created on the first lockScreen call of its type and then reused. Its result
     * observer is therefore registered only once, and later calls just run the request again.
     */
    private var profileApi: CatalogLoader? = null
    private var productApi: ProductApi? = null

    /**
     * dataType must be "product" or "profile". Any other string only shows the lock plane. id is 0
     * when the caller had no id.
     */
    fun lockScreen(id: Int, dataType: String) {
        Log.w("CameraAR-pa", "lockScreen: " + Log.getStackTraceString(Exception()))
        // lock plane
        findViewById<View>(R.id.lock_plane)?.apply {
            visibility = View.VISIBLE
            Log.w("CameraAR-pa", "lockScreen: END lockPlane.visibility:" + this.visibility)
        }

        if (dataType == "product") {
            if (productApi == null) {
                productApi = ProductApi(this)
                val callback = ProductDataCallback(this)
                // The product callback also receives null results, while the profile observer
                // below drops them.
                productApi!!.result.observe(this) { callback(it) }
            }
            productApi!!.run(listOf("id" to id.toString()))
        } else if (dataType == "profile") {
            if (profileApi == null) {
                profileApi = CatalogLoader(this)
                val callback = ProfileDataCallback(this)
                profileApi!!.result.observe(this) { callback(it ?: return@observe) }
            }
            profileApi!!.run(listOf("id" to id.toString()))
        }
    }

    /**
     * Enabled from construction; when invoked, it finishes the activity.
     */
    val backCallback = BackCallback()

    inner class BackCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            finish()
        }
    }
}
