/*
 * Carries the progress of a running speed test across a binder as one-way calls. The sending side
 * calls a Proxy, which writes each call into a Parcel; the receiving side extends Stub, whose
 * onTransact reads the Parcel back and calls its own onNewValue or notifyStateChanged. Both sides
 * must agree on DESCRIPTOR, the transaction codes and the order in which values are written.
 * Because both calls are one-way, the sender never waits and learns nothing of what the receiver
 * does.
 */
package app.speedtest.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.speedtest.control.result.ResultDetails;
import speedtest.task.TaskState;

/**
 * Binder callback through which the speed test service reports a running test (one-way calls,
 * written as the aidl tool would generate them).
 */
public interface ISpeedTestCallback extends IInterface {

    void onNewValue(TaskState state, ResultDetails result) throws RemoteException;

    void notifyStateChanged(int state) throws RemoteException;

    abstract class Stub extends Binder implements ISpeedTestCallback {
        static final String DESCRIPTOR = "app.speedtest.service.ISpeedTestCallback";
        /**
         * These codes pair each Proxy method with its case in onTransact, so both sides must use
         * the same numbers.
         */
        static final int TRANSACTION_onNewValue = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_notifyStateChanged = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering the stub under DESCRIPTOR lets queryLocalInterface find it when sender
            // and receiver share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISpeedTestCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process this returns the stub itself, so calls skip parceling; otherwise
            // a Proxy wraps the remote binder.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISpeedTestCallback) {
                return (ISpeedTestCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onNewValue:
                    data.enforceInterface(DESCRIPTOR);
                    // Each parcelable is preceded by a flag int, 1 when present and 0 when null,
                    // and the two are read in the order the Proxy writes them: state, then result.
                    TaskState state = data.readInt() != 0 ? TaskState.CREATOR.createFromParcel(data) : null;
                    ResultDetails result = data.readInt() != 0 ? ResultDetails.CREATOR.createFromParcel(data) : null;
                    // Nothing is written to the reply, since one-way transactions have none.
                    onNewValue(state, result);
                    return true;
                case TRANSACTION_notifyStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    notifyStateChanged(data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISpeedTestCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onNewValue(TaskState state, ResultDetails result) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (state != null) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY with no reply Parcel returns as soon as the call is handed to
                    // the binder; an exception in the receiver does not come back here.
                    remote.transact(TRANSACTION_onNewValue, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void notifyStateChanged(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    remote.transact(TRANSACTION_notifyStateChanged, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
