/*
 * Declares the callback binder interface along with its Stub and Proxy. The Stub receives
 * transactions in the listening process and turns each one into a call on the abstract methods.
 * The Proxy turns each method call into a one-way parcel sent to a remote binder. Stub.asInterface
 * chooses between the local object and a new Proxy. Both sides must agree on the descriptor, the
 * transaction codes and the order of string arguments.
 */
package app.scheduling;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the SDK's job-result binder reports task and job events (one-way
 * calls, written as the aidl tool would generate them).
 */
public interface JobListener extends IInterface {

    void onJobResult(String taskId, String jobId, String result) throws RemoteException;

    void onStarted(String type) throws RemoteException;

    void onFinished(String type) throws RemoteException;

    void onJobFailed(String taskId, String jobId, String error) throws RemoteException;

    void onTypeResult(String type, String result) throws RemoteException;

    void onJobDone(String taskId, String jobId, String result) throws RemoteException;

    abstract class Stub extends Binder implements JobListener {
        /**
         * Written as the interface token by the Proxy and checked by enforceInterface in
         * onTransact, so both sides must use this exact string.
         */
        static final String DESCRIPTOR = "app.scheduling.JobListener";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in declaration order. The range
         * check in onTransact relies on onJobResult being lowest and onJobDone highest, so a new
         * method needs a new code at the end and an updated bound.
         */
        static final int TRANSACTION_onJobResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onStarted = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onFinished = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onJobFailed = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onTypeResult = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onJobDone = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder from the same process gives back the Stub
         * itself, so calls go straight to it without parceling; any other binder is wrapped in a
         * Proxy.
         */
        public static JobListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof JobListener) {
                return (JobListener) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the standard interface query with the descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this listener's range are left to Binder's own handling.
            if (code < TRANSACTION_onJobResult || code > TRANSACTION_onJobDone) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller wrote a different interface token.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onJobResult:
                    // Strings are read in the order the Proxy wrote them. Nothing goes into reply,
                    // because the Proxy sends one-way calls without a reply parcel.
                    onJobResult(data.readString(), data.readString(), data.readString());
                    break;
                case TRANSACTION_onStarted:
                    onStarted(data.readString());
                    break;
                case TRANSACTION_onFinished:
                    onFinished(data.readString());
                    break;
                case TRANSACTION_onJobFailed:
                    onJobFailed(data.readString(), data.readString(), data.readString());
                    break;
                case TRANSACTION_onTypeResult:
                    onTypeResult(data.readString(), data.readString());
                    break;
                // After the range check and the five cases above, only TRANSACTION_onJobDone can
                // reach this branch.
                default:
                    onJobDone(data.readString(), data.readString(), data.readString());
                    break;
            }
            return true;
        }

        private static class Proxy implements JobListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onJobResult(String taskId, String jobId, String result) throws RemoteException {
                send(TRANSACTION_onJobResult, taskId, jobId, result);
            }

            @Override
            public void onStarted(String type) throws RemoteException {
                send(TRANSACTION_onStarted, type);
            }

            @Override
            public void onFinished(String type) throws RemoteException {
                send(TRANSACTION_onFinished, type);
            }

            @Override
            public void onJobFailed(String taskId, String jobId, String error) throws RemoteException {
                send(TRANSACTION_onJobFailed, taskId, jobId, error);
            }

            @Override
            public void onTypeResult(String type, String result) throws RemoteException {
                send(TRANSACTION_onTypeResult, type, result);
            }

            @Override
            public void onJobDone(String taskId, String jobId, String result) throws RemoteException {
                send(TRANSACTION_onJobDone, taskId, jobId, result);
            }

            /**
             * Writes the token and then each argument in order; null strings are allowed.
             * FLAG_ONEWAY makes transact return without waiting for the receiver, so the caller
             * sees no result or exception from the listener.
             */
            private void send(int code, String... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (String arg : args) {
                        data.writeString(arg);
                    }
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Returning the parcel in finally releases it even when transact throws
                    // RemoteException.
                    data.recycle();
                }
            }
        }
    }
}
