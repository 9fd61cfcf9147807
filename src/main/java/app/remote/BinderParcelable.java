/*
 * Moves a RemoteService binder through a Parcel. Reading resolves the strong binder either to a
 * local RemoteService from this process or to a proxy wrapping the foreign binder. Writing creates
 * a LocalBinder stub the first time an instance with no remote is parceled, then writes that
 * binder. onResultReceived is an empty hook that subclasses can override.
 */
package app.remote;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class BinderParcelable implements Parcelable {
    public static final Parcelable.Creator<BinderParcelable> CREATOR = new Parcelable.Creator<BinderParcelable>() {
        @Override
        public final BinderParcelable createFromParcel(Parcel parcel) {
            return new BinderParcelable(parcel);
        }

        @Override
        public final BinderParcelable[] newArray(int size) {
            return new BinderParcelable[size];
        }
    };
    public RemoteService remote;

    public BinderParcelable(Parcel parcel) {
        IBinder binder = parcel.readStrongBinder();
        RemoteService service;
        // A parcel carrying no binder leaves remote null, so writing this instance later
        // substitutes a fresh LocalBinder.
        if (binder == null) {
            service = null;
        } else {
            // A binder from this process is used directly, one from elsewhere is wrapped in a proxy.
            IInterface localInterface = binder.queryLocalInterface(RemoteService.DESCRIPTOR);
            if (localInterface instanceof RemoteService) {
                service = (RemoteService) localInterface;
            } else {
                RemoteService.Stub.Proxy proxy = new RemoteService.Stub.Proxy();
                proxy.remoteBinder = binder;
                service = proxy;
            }
        }
        this.remote = service;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public void onResultReceived(int type, Bundle data) {
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The lock ensures concurrent writes create at most one LocalBinder, so every parcel
        // written from this instance carries the same binder.
        synchronized (this) {
            if (this.remote == null) {
                this.remote = new LocalBinder();
            }
            dest.writeStrongBinder(this.remote.asBinder());
        }
    }

    public final class LocalBinder extends RemoteService.Stub {
        public LocalBinder() {
            // Registering under the descriptor lets queryLocalInterface in this process return the
            // stub itself, which is the first case the parcel constructor checks.
            attachInterface(this, RemoteService.DESCRIPTOR);
        }
    }
}
