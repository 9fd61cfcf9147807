/*
 * Builds the settings screen as a fragment: onCreateView inflates settings_options, then
 * onViewCreated hooks up the reset button and calls bindSettingsControls. That method copies
 * stored settings and current build flags into radio buttons and check boxes, then attaches
 * listeners that receive this fragment. Each control's checked state is set before its listener is
 * attached, so filling the screen does not trigger those listeners. The other lifecycle overrides
 * only log under the tag CameraAR-ds.
 */
package ru.talvomex.mmrs.cameraeasyar2

import ru.talvomex.mmrs.R
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import app.activation.AppConstants
import app.activation.BuildType
import app.camera.DebugToggleListener
import app.camera.DefaultLifecycleHolder
import app.camera.DisplayClickHandler
import app.camera.LogDeleteClickListener
import app.camera.StreamSpeedCheckListener
import app.camera.SwitchListener
import app.camera.TuningOffCheckListener
import app.camera.ViewLogClickListener
import app.listeners.ProfileClickListener

import kotlin.random.Random

import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.loadBoolVar
import ru.talvomex.mmrs.loadVar

class DisplaySettings : Fragment() {
	var pendingRestore = false
	var backgroundJob: kotlinx.coroutines.Job? = null

	override fun onAttach(
		context: Context
	) {
		super.onAttach(context)
		Log.w("CameraAR-ds", "onAttach")
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		Log.w("CameraAR-ds", "onCreateView")
		return inflater.inflate(R.layout.settings_options, container, false)
	}

	override fun onViewCreated(
		view: View,
		savedInstanceState: Bundle?
	) {
		Log.w("CameraAR-ds", "onViewCreated")
		// this.view is the same view passed in here, because onCreateView has already returned it.
		// DisplayClickHandler with 0 serves the reset button, and with 1 the backup button below.
		this.view?.findViewById<View>(R.id.button_pref_reset)?.setOnClickListener(
			DisplayClickHandler(this@DisplaySettings, 0))

		bindSettingsControls()
	}

	/**
	 * Every lookup goes through the fragment's view with null-checked calls. If the view does not
	 * exist yet or has been destroyed, nothing is bound and nothing is thrown.
	 */
	fun bindSettingsControls() {
		//
		// Привязывание состояний UI и сохранённых значений настроек
		//
		val viewSizeY = 720.loadVar("settingsCamSizeY")
		val trackingMode = 0.loadVar("settingsTrackingMode")
		val animation = "settingsAnimation".loadBoolVar(true)
		5.loadVar("simulTracking")

		// Exactly one size button is checked when the stored height is 1080, 720, 480 or 240; any
		// other value, such as 600, leaves all four unchecked.
		view?.findViewById<RadioButton>(R.id.pref_cam_size_1080p)?.isChecked = 1080 == viewSizeY
		view?.findViewById<RadioButton>(R.id.pref_cam_size_720p)?.isChecked = 720 == viewSizeY
		view?.findViewById<RadioButton>(R.id.pref_cam_size_480p)?.isChecked = 480 == viewSizeY
		view?.findViewById<RadioButton>(R.id.pref_cam_size_240p)?.isChecked = 240 == viewSizeY

		// Mode 0 selects camera and 1 selects video; any other stored mode leaves both unchecked.
		view?.findViewById<RadioButton>(R.id.pref_camera)?.isChecked = 0 == trackingMode
		view?.findViewById<RadioButton>(R.id.pref_video)?.isChecked = 1 == trackingMode
		view?.findViewById<CheckBox>(R.id.pref_animation)?.isChecked = animation

		view?.findViewById<CheckBox>(R.id.pref_DUSHruler)?.isChecked = AppConstants.dushRulerEnabled

		// Any stored value above zero shows log writing as on; 0 or a negative value shows it as
		// off.
		view?.findViewById<CheckBox>(R.id.pref_writelogs)?.isChecked =
			0.loadVar("logcatrecording") > 0

		// Случайное число в диапазоне [100000, 1000000)
		view?.findViewById<TextView>(R.id.textView)?.text =
			Random.nextInt(100000, 1000000).toString()

		view?.findViewById<CheckBox>(R.id.pref_writelogs)?.setOnCheckedChangeListener(
			SwitchListener(
				0,
				this
			)
		)

		view?.findViewById<View>(R.id.viewlog)?.setOnClickListener(ViewLogClickListener())
		view?.findViewById<View>(R.id.dellog)?.setOnClickListener(
			LogDeleteClickListener(
				0
			)
		)
		// cbDebug and logcheck both read the same buildType, so at most one of them starts
		// checked.
		view?.findViewById<CheckBox>(R.id.cbDebug)?.apply {
			isChecked = QrActivator.buildType == BuildType.DEBUG
			setOnCheckedChangeListener(DebugToggleListener(this@DisplaySettings))
		}
		view?.findViewById<CheckBox>(R.id.logcheck)?.apply {
			isChecked = QrActivator.buildType == BuildType.DEBUG_REMOTE
			setOnCheckedChangeListener(
				SwitchListener(
					1,
					this@DisplaySettings
				)
			)
		}
		// The ruler box takes its state from AppConstants.dushRulerEnabled before
		// StreamSpeedCheckListener is attached.
		view?.findViewById<CheckBox>(R.id.pref_DUSHruler)?.apply {
			isChecked = AppConstants.dushRulerEnabled
			setOnCheckedChangeListener(StreamSpeedCheckListener())
		}
		view?.findViewById<CheckBox>(R.id.pref_tuning_off)?.setOnCheckedChangeListener(
			TuningOffCheckListener()
		)
		//
		// Назначение обработчиков сохранения и восстановления настроек
		//
		view?.findViewById<View>(R.id.button_backup_settings)?.setOnClickListener(
			DisplayClickHandler(this@DisplaySettings, 1)
		)
		// Restore goes through ProfileClickListener with 3 rather than DisplayClickHandler, while
		// backup uses DisplayClickHandler with 1.
		view?.findViewById<View>(R.id.button_restore_settings)?.setOnClickListener(
			ProfileClickListener(3, this@DisplaySettings)
		)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		Log.w("CameraAR-ds", "onActivityCreated")

		// ViewModelProvider creates the DefaultLifecycleHolder scoped to this fragment on the
		// first request and returns the same instance after configuration changes.
		@Suppress("UNUSED_VARIABLE") val model = ViewModelProvider(this)
			.get(DefaultLifecycleHolder::class.java)
	}

	override fun onResume() {
		super.onResume()
		Log.w("CameraAR-ds", "onResume")
	}

	override fun onPause() {
		super.onPause()
		Log.w("CameraAR-ds", "onPause")
	}

	override fun onStop() {
		super.onStop()
		Log.w("CameraAR-ds", "onStop")
	}

	override fun onDestroyView() {
		super.onDestroyView()
		Log.w("CameraAR-ds", "onDestroyView")
	}

	override fun onDetach() {
		super.onDetach()
		Log.w("CameraAR-ds", "onDetach")
	}

	override fun onDestroy() {
		super.onDestroy()
		Log.w("CameraAR-ds", "onDestroy")
	}

	/**
	 * Passes each value of the loader's live data to the handler.
	 */
	class ResultObserver<T>(private val handler: (T) -> Unit) : Observer<T> {
		/**
		 * Forwards every delivered value unchanged, with no filtering of repeats.
		 */
		override fun onChanged(value: T) {
			handler(value)
		}
	}
}
