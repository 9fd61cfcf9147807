package base

import androidx.appcompat.app.AppCompatActivity

/**
 * Common base of the app's screens (launcher, onboarding, camera, gallery, photographers,
 * profiles). It adds nothing to AppCompatActivity; hosts are recognised by this type (QrActivator
 * starts its request coroutines and dismissals only for BaseActivity hosts).
 */
open class BaseActivity : AppCompatActivity()
