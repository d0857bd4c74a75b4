/*
 * Lets a client start a speed test and register or unregister an ISpeedTestCallback across a
 * binder. The client calls a Proxy, which writes the arguments into a Parcel and blocks until the
 * service's Stub has run the call; onTransact reads them back and dispatches to the service's own
 * implementation. Unlike the callback interface, each call here is two-way: the service writes a
 * status into the reply, and the Proxy's readException rethrows an exception recorded there in the
 * caller.
 */
package app.speedtest.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the speed test service (written as the aidl tool would generate it).
 */
public interface ISpeedTestService extends IInterface {

    void startSpeedTest(boolean saving, int mode) throws RemoteException;

    void registerCallback(ISpeedTestCallback callback) throws RemoteException;

    void unregisterCallback(ISpeedTestCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ISpeedTestService {
        static final String DESCRIPTOR = "app.speedtest.service.ISpeedTestService";
        /**
         * These codes pair each Proxy method with its case in onTransact, so both sides must use
         * the same numbers.
         */
        static final int TRANSACTION_startSpeedTest = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISpeedTestService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process the service stub itself comes back and is called directly,
            // without parceling.
            if (local instanceof ISpeedTestService) {
                return (ISpeedTestService) local;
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
                case TRANSACTION_startSpeedTest:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so saving is read before mode,
                    // matching the Proxy's writes; saving=true with mode=2 travels as ints 1 and 2
                    // and is read back as true and 2.
                    startSpeedTest(data.readInt() != 0, data.readInt());
                    // Marks the reply as successful, so the Proxy's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder gives a null callback; across processes each call wraps the
                    // binder in a new Proxy object, while in one process the caller's own stub
                    // comes back.
                    registerCallback(ISpeedTestCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(ISpeedTestCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISpeedTestService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void startSpeedTest(boolean saving, int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                // A reply Parcel is needed because flags 0 makes the call synchronous and the
                // service answers with a status.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(saving ? 1 : 0);
                    data.writeInt(mode);
                    remote.transact(TRANSACTION_startSpeedTest, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both Parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(ISpeedTestCallback callback) throws RemoteException {
                call(TRANSACTION_registerCallback, callback);
            }

            @Override
            public void unregisterCallback(ISpeedTestCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, callback);
            }

            /**
             * Shared by register and unregister, which differ only in the transaction code; a null
             * callback is sent as a null binder.
             */
            private void call(int code, ISpeedTestCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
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
