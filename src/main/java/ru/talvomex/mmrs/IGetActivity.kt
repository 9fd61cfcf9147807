/*
 * Contract for anything able to supply an Activity, or null.
 */
package ru.talvomex.mmrs

import android.app.Activity

interface IGetActivity {
	fun GetActivity(): Activity?
}
