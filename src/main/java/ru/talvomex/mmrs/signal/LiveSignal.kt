/*
 * Implements a keyed event channel: LiveSignal.get returns one shared instance per key from the
 * companion registry and creates it on first use. Observers register through observe or
 * observeSticky with a LifecycleOwner, or through observeForever with none. Each observer is
 * wrapped in a Holder, which removes itself from the list when its owner is destroyed. setValue
 * delivers at once, while postValue hands delivery to ReportEventAction on the main looper and
 * queues values that arrive before that action runs. Removing the last observer disposes the
 * signal and drops it from the registry, so a later get creates a fresh instance.
 */
package ru.talvomex.mmrs.signal

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import app.activation.AppConstants
import ru.talvomex.mmrs.isNotMain

internal class LiveSignal(internal val key: String) {

    private val observers = ArrayList<Holder>()
    /**
     * Values waiting for ReportEventAction, kept in post order; this list has its own lock and is
     * cleared after each drain.
     */
    internal val pendingEvents = ArrayList<Any?>()

    /**
     * active and ready are guarded by the signal's own monitor, which postValue and
     * ReportEventAction share. ready is false while a delivery is posted but has not run yet.
     * active turns false once a second value arrives in that window, and the shown code never sets
     * it back, so every later post goes through pendingEvents.
     */
    internal var active = true
    internal var ready = true

    internal var value: Any? = null
        set(newValue) {
            field = newValue
        }

    internal val totalObservers: Int
        get() = observers.size

    /**
     * Pairs a callback with its owner and registers with that owner's lifecycle. Equality covers
     * every field, so observers.remove drops the first holder equal to this one.
     */
    private class Holder(
        internal var lifecycle: LifecycleOwner?,
        internal val observer: Observer<in Any>,
        internal val signal: LiveSignal,
        private val isWeak: Boolean
    ) : LifecycleObserver {

        private val message = ""

        override fun toString(): String {
            return "Holder(liveCycle=$lifecycle, observer=$observer, signal=$signal, isWeak=$isWeak, message=$message)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Holder) return false

            if (lifecycle != other.lifecycle) return false
            if (observer != other.observer) return false
            if (signal != other.signal) return false
            if (isWeak != other.isWeak) return false
            if (message != other.message) return false

            return true
        }

        override fun hashCode(): Int {
            var result = lifecycle?.hashCode() ?: 0
            result = 31 * result + observer.hashCode()
            result = 31 * result + signal.hashCode()
            result = 31 * result + (if (isWeak) 1 else 0)
            result = 31 * result + message.hashCode()
            return result
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        private fun onResume() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        private fun onPause() {
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        private fun onDestroy() {
            if (signal.key == AppConstants.SIGNAL_ON_MARKER_IN) {
                Log.w(
                    "CameraAR-ls",
                    "SIGNAL_ON_MARKER_IN onDestroy(" +
                        "message: $message, isWeak: $isWeak, " +
                        "s.observers.contains(this):${signal.observers.contains(this)}, " +
                        "totalObservers: ${signal.totalObservers}, this: $this)"
                )
            }

            // Drops this holder from the list. Unlike removeObserver, emptying the list here does
            // not dispose the signal, so it stays in instances.
            synchronized(signal.observers) {
                signal.observers.remove(this)
            }

            // Unregistering and nulling the owner stops this holder from keeping the destroyed
            // owner reachable.
            lifecycle?.lifecycle?.removeObserver(this)
            lifecycle = null
        }
    }

    /**
     * Lifecycle.addObserver must run on the main thread, so callers on other threads post it. The
     * holder is listed at once and can receive values before that registration runs.
     */
    fun observe(liveCycle: LifecycleOwner, observer: Observer<in Any>) {
        val holder = Holder(liveCycle, observer, this, isWeak = false)
        if (Thread.currentThread().isNotMain) {
            Handler(Looper.getMainLooper()).post {
                liveCycle.lifecycle.addObserver(holder)
            }
        } else {
            liveCycle.lifecycle.addObserver(holder)
        }
        synchronized(observers) {
            observers.add(holder)
        }
    }

    /**
     * Same as observe, except that the holder is marked isWeak; that flag only affects equals,
     * hashCode and the log text.
     */
    fun observeSticky(liveCycle: LifecycleOwner, observer: Observer<in Any>) {
        val holder = Holder(liveCycle, observer, this, isWeak = true)
        if (Thread.currentThread().isNotMain) {
            Handler(Looper.getMainLooper()).post {
                liveCycle.lifecycle.addObserver(holder)
            }
        } else {
            liveCycle.lifecycle.addObserver(holder)
        }
        synchronized(observers) {
            observers.add(holder)
        }
    }

    fun observeForever(observer: Observer<in Any>) {
        // With no owner, dispatch always notifies this holder, and only removeObserver or dispose
        // removes it.
        val holder = Holder(null, observer, this, isWeak = false)
        synchronized(observers) {
            observers.add(holder)
        }
    }

    fun removeObserver(observer: Observer<in Any>) {
        var found: Holder? = null
        synchronized(observers) {
            // Scans from the end to find the most recently added holder for this observer. Only
            // that holder's lifecycle registration is removed below, while removeAll drops every
            // matching holder from the list.
            val iterator = observers.listIterator(observers.size)
            while (iterator.hasPrevious()) {
                val nextHolder = iterator.previous()
                if (nextHolder.observer == observer) {
                    found = nextHolder
                    break
                }
            }
            observers.removeAll { it.observer == observer }
        }
        // Emptying the list disposes the signal, so get(key) will create a new instance next time.
        if (totalObservers == 0) {
            dispose()
        }
        Log.w("CameraAR-ls", "$key removed observer $observer, observers.size: $totalObservers")
        found?.let {
            if (Thread.currentThread().isNotMain) {
                // The owner is read before posting because onDestroy may null the holder's
                // lifecycle field before the posted block runs.
                val lifecycle = it.lifecycle
                Handler(Looper.getMainLooper()).post {
                    lifecycle?.lifecycle?.removeObserver(it)
                }
            } else {
                it.lifecycle?.lifecycle?.removeObserver(it)
            }
        }
    }

    fun dispose() {
        synchronized(observers) {
            observers.forEach { holder ->
                holder.lifecycle?.lifecycle?.removeObserver(holder)
            }
            observers.clear()
        }
        // Locks observers and then instances, in that order. Every registry key mapped to this
        // instance is removed, so get(key) afterwards returns a new instance.
        synchronized(instances) {
            val matchingEntries =
                instances.filterValues {
                    it == this
                }
            for (key in matchingEntries.keys) {
                instances.remove(key)
            }
        }
    }

    /**
     * Stores the value and dispatches it at once on the caller's thread.
     */
    fun setValue(value: Any?, minimumState: Lifecycle.State) {
        this.value = value
        dispatch(value, minimumState)
    }

    /**
     * Stores the value and posts its delivery to the main looper. While a delivery is still
     * pending, values are queued in pendingEvents (active = false) so none is lost.
     */
    fun postValue(value: Any?, minimumState: Lifecycle.State) {
        synchronized(this) {
            // Example: post(a) posts one action and sets ready to false. post(b) before that
            // action runs sets active to false and queues a, then b. post(c) queues c without
            // posting again. The action then delivers a, b and c in that order.
            if (!ready && active) {
                active = false
                synchronized(pendingEvents) { pendingEvents.add(this.value) }
            }
            this.value = value
            if (!active) synchronized(pendingEvents) { pendingEvents.add(value) }
            if (ready) {
                ready = false
                Handler(Looper.getMainLooper()).post(ReportEventAction(this, minimumState))
            }
        }
    }

    internal fun dispatch(value: Any?, minimumState: Lifecycle.State) {
        // Callbacks run on the calling thread while the observers lock is held. With minimumState
        // STARTED, a holder whose owner is RESUMED gets the value and one that is only CREATED is
        // skipped; a skipped holder is not sent that value later.
        synchronized(observers) {
            observers.forEachIndexed { _, holder ->
                // Holders without a lifecycle or state are always notified
                if (holder.lifecycle?.lifecycle?.currentState?.isAtLeast(minimumState) != false) {
                    // A signal without a value is delivered as true
                    holder.observer.onChanged(value ?: true)
                }
            }
        }
    }

    companion object {

        val instances = HashMap<String, LiveSignal>()

        /**
         * Returns the instance for key, creating and storing it on first use; get and dispose both
         * lock instances.
         */
        internal operator fun get(key: String) = synchronized(instances) {
            val signal = instances.getOrPut(key) {
                LiveSignal(key)
            }
            instances[key] = signal
            signal
        }
    }
}
