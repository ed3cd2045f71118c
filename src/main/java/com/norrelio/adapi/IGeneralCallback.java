/*
 * Delivers an operation's result back across processes to the code that asked for it. The
 * receiving side extends Stub, implements onResult and is sent as a binder; the holder wraps that
 * binder with asInterface and calls onResult with the JSON text. Besides onResult, only
 * getRemoteVersion exists, under codes 2 and 1.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback ITaskManager takes: sent as a binder, it gets the operation's result.
 */
public interface IGeneralCallback extends IInterface {

    /**
     * Answers with a plain int and takes no arguments, the same way as on the service interfaces.
     */
    int getRemoteVersion() throws RemoteException;

    /**
     * The operation's result, JSON text, which the task's caller hands on.
     */
    void onResult(String jsonResult) throws RemoteException;

    /**
     * Service-side base: an implementation extends this class, and onTransact unpacks each
     * incoming call and invokes the matching method.
     */
    public static abstract class Stub extends Binder implements IGeneralCallback {

        /**
         * The token the Proxy writes and enforceInterface checks on every numbered call, so a
         * parcel built for a different interface is rejected before onResult runs.
         */
        private static final String DESCRIPTOR = "com.norrelio.adapi.IGeneralCallback";

        // wire protocol: numbered from 1 in declaration order
        static final int TRANSACTION_getRemoteVersion = 1;
        /**
         * onResult is code 2, and the numbering must match the holder's copy of this interface.
         */
        static final int TRANSACTION_onResult = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder received from another process becomes a Proxy. A Stub passed within one process
         * comes back as itself, so onResult then runs directly on the caller's thread.
         */
        public static IGeneralCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IGeneralCallback) {
                return (IGeneralCallback) iInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getRemoteVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getRemoteVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Unlike the other cases, no result follows the marker, since onResult returns
                // nothing; the marker still tells the caller's readException that no error
                // occurred.
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    String _jsonResult = data.readString();
                    this.onResult(_jsonResult);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: each method writes its arguments in a fixed order, makes a blocking call
         * and reads the reply.
         */
        private static class Proxy implements IGeneralCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public int getRemoteVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getRemoteVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void onResult(String jsonResult) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jsonResult);
                    // Flags 0 keeps this a two-way call, so the sender blocks until the receiver's
                    // onResult has returned, even though no value comes back.
                    this.mRemote.transact(TRANSACTION_onResult, _data, _reply, 0);
                    // Rethrows an exception the receiver wrote in place of the marker; otherwise
                    // there is nothing more to read.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
