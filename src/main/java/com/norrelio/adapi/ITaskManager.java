package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The console's maintenance tasks (see NorreLioTaskManagerService).
 */
public interface ITaskManager extends IInterface {

    int getRemoteVersion() throws RemoteException;

    /**
     * Starts the task; the callback travels as a binder and gets the task's result.
     */
    String clearCache(String jsonParams, IGeneralCallback callback) throws RemoteException;

    String clearData(String jsonParams, IGeneralCallback callback) throws RemoteException;

    /**
     * Service-side base: an implementation extends this class, and onTransact unpacks each
     * incoming call and invokes the matching method.
     */
    public static abstract class Stub extends Binder implements ITaskManager {

        private static final String DESCRIPTOR = "com.norrelio.adapi.ITaskManager";

        // wire protocol: numbered from 1 in declaration order
        static final int TRANSACTION_getRemoteVersion = 1;
        static final int TRANSACTION_clearCache = 2;
        static final int TRANSACTION_clearData = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITaskManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ITaskManager) {
                return (ITaskManager) iInterface;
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
                case TRANSACTION_clearCache: {
                    data.enforceInterface(DESCRIPTOR);
                    String _jsonParams = data.readString();
                    IGeneralCallback _callback = IGeneralCallback.Stub.asInterface(data.readStrongBinder());
                    String _result = this.clearCache(_jsonParams, _callback);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_clearData: {
                    data.enforceInterface(DESCRIPTOR);
                    String _jsonParams = data.readString();
                    IGeneralCallback _callback = IGeneralCallback.Stub.asInterface(data.readStrongBinder());
                    String _result = this.clearData(_jsonParams, _callback);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: each method writes its arguments in a fixed order, makes a blocking call
         * and reads the reply.
         */
        private static class Proxy implements ITaskManager {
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

            public String clearCache(String jsonParams, IGeneralCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jsonParams);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_clearCache, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String clearData(String jsonParams, IGeneralCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(jsonParams);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_clearData, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
