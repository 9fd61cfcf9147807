/*
 * Attaches a suppressed throwable through the platform method when the runtime reports API 19 or
 * higher, and falls back to the superclass otherwise.
 */
package app.throwable

import app.util.exception.ThrowableSuppressor

open class SuppressingStrategy : ThrowableSuppressor() {

    object SdkVersion {
        /**
         * Read by reflection once. Any failure, or a value that is not a positive Int, yields
         * null.
         */
        val sdkInt: Int? by lazy {
            try {
                val buildVersion = Class.forName("android.os.Build\$VERSION")

                val result = buildVersion.getField("SDK_INT").get(null) as? Int

                if (result != null && result > 0) result
                else null
            } catch (e: Throwable) {
                null
            }
        }
    }

    final override fun addSuppressed(original: Throwable, suppressed: Throwable) {
        val version = SdkVersion.sdkInt
        // A null version, as when the Build class is missing, counts as new enough for
        // Throwable.addSuppressed.
        if (version == null || version >= 19) {
            original.addSuppressed(suppressed)
        } else {
            super.addSuppressed(original, suppressed)
        }
    }

}
