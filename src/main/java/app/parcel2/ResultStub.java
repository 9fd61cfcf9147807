/*
 * Receives result transactions over Binder: onTransact reads the arguments for each known code and
 * passes on the file-descriptor result. Any transaction that reaches the dispatch casts this
 * object to ResultInterface, and code 21 also needs it to be a ResultHandlerStub with a callback.
 * Every other known code reads its arguments in the sender's order and then throws
 * UnsupportedOperationException. Unknown codes return false.
 */
package app.parcel2;

import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.BitmapTeleporter;

import app.resolution.ResolutionInfo;

public class ResultStub extends Binder implements IInterface {
    @Override
    public final IBinder asBinder() {
        return this;
    }

    // Only transaction 21 (file descriptor result) is handled; the others are unsupported
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 16777215 go to Binder's own onTransact first. If it does not claim them,
        // they fall through without an interface check, match no case, and return false.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // enforceInterface checks and consumes this stub's interface descriptor at the front
            // of the data Parcel, so the reads below start at the first argument.
            data.enforceInterface(getInterfaceDescriptor());
        }

        ResultInterface resultInterface = (ResultInterface) this;

        // The if chain and the switch together cover codes 2, 9, 10, 13, 18 to 23, 26 and 27; any
        // other code ends at the switch default.
        if (code == 2) {
            Status status = ParcelHelper.readParcelable(data, Status.CREATOR);
            SyncRequest syncRequest = ParcelHelper.readParcelable(data, SyncRequest.CREATOR);
            throw new UnsupportedOperationException();
        } else if (code == 13) {
            Status status = ParcelHelper.readParcelable(data, Status.CREATOR);
            TokenData tokenData = ParcelHelper.readParcelable(data, TokenData.CREATOR);
            throw new UnsupportedOperationException();
        } else if (code == 9) {
            Status status = ParcelHelper.readParcelable(data, Status.CREATOR);
            StringListsParcel stringListsParcel = ParcelHelper.readParcelable(data, StringListsParcel.CREATOR);
            throw new UnsupportedOperationException();
        } else if (code == 10) {
            data.readInt();
            throw new UnsupportedOperationException();
        } else if (code == 26) {
            Status status = ParcelHelper.readParcelable(data, Status.CREATOR);
            data.readInt();
            throw new UnsupportedOperationException();
        } else if (code == 27) {
            Status status = ParcelHelper.readParcelable(data, Status.CREATOR);
            data.readInt();
            throw new UnsupportedOperationException();
        } else {
            switch (code) {
                case 18: {
                    Status status = ParcelHelper.readParcelable(data, Status.CREATOR);
                    PackageInfo packageInfo = ParcelHelper.readParcelable(data, PackageInfo.CREATOR);
                    throw new UnsupportedOperationException();
                }

                case 19: {
                    Status status = ParcelHelper.readParcelable(data, Status.CREATOR);
                    ResolutionInfo resolutionInfo = ParcelHelper.readParcelable(data, ResolutionInfo.CREATOR);
                    throw new UnsupportedOperationException();
                }

                case 20: {
                    Status status = ParcelHelper.readParcelable(data, Status.CREATOR);
                    data.createTypedArrayList(ImageCardInfo.CREATOR);
                    throw new UnsupportedOperationException();
                }

                case 21: {
                    // Status is read before the file descriptor because the sender writes them in
                    // that order; swapping the reads would decode the bytes as the wrong types.
                    Status status = ParcelHelper.readParcelable(data, Status.CREATOR);
                    ParcelFileDescriptor parcelFileDescriptor = ParcelHelper.readParcelable(data, ParcelFileDescriptor.CREATOR);
                    ((ResultHandlerStub) resultInterface).callback.deliver(new ParcelResult(parcelFileDescriptor, status));
                    // The break leads to return true, the only success result among the listed
                    // codes.
                    break;
                }

                case 22: {
                    Status status = ParcelHelper.readParcelable(data, Status.CREATOR);
                    BitmapTeleporter bitmapTeleporter = ParcelHelper.readParcelable(data, BitmapTeleporter.CREATOR);
                    throw new UnsupportedOperationException();
                }

                case 23: {
                    Status status = ParcelHelper.readParcelable(data, Status.CREATOR);
                    ValidationInfo validationInfo = ParcelHelper.readParcelable(data, ValidationInfo.CREATOR);
                    throw new UnsupportedOperationException();
                }

                default:
                    return false;
            }
            return true;
        }
    }
}
