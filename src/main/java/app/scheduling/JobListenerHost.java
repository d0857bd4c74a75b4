/*
 * Declares the registration interface with its Stub and Proxy. A listener's binder is passed in a
 * parcel and rebuilt as a JobListener on the receiving side. Unlike JobListener, these calls are
 * two-way: the Proxy blocks until the remote side replies, and any exception written into the
 * reply is rethrown to the caller.
 */
package app.scheduling;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the SDK's job-result binder: listeners register here for task and job
 * events (written as the aidl tool would generate it).
 */
public interface JobListenerHost extends IInterface {

    void registerCallback(JobListener listener) throws RemoteException;

    void unregisterCallback(JobListener listener) throws RemoteException;

    abstract class Stub extends Binder implements JobListenerHost {
        static final String DESCRIPTOR = "app.scheduling.JobListenerHost";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static JobListenerHost asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof JobListenerHost) {
                return (JobListenerHost) local;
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
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder gives the listener's binder. asInterface wraps it in a
                    // JobListener proxy, or returns the local Stub when the listener lives in this
                    // process. A null binder arrives as a null listener.
                    registerCallback(JobListener.Stub.asInterface(data.readStrongBinder()));
                    // Writes the reply header that the Proxy's readException expects; it is only
                    // reached when the callback returns normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(JobListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements JobListenerHost {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(JobListener listener) throws RemoteException {
                call(TRANSACTION_registerCallback, listener);
            }

            @Override
            public void unregisterCallback(JobListener listener) throws RemoteException {
                call(TRANSACTION_unregisterCallback, listener);
            }

            /**
             * Flags 0 makes the transaction synchronous. readException rethrows an exception the
             * remote side reported in the reply. Both parcels are recycled in finally, whether or
             * not transact throws.
             */
            private void call(int code, JobListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder rather than failing here.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
