package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The console's firmware update control, as JSON text (see NorreLioSystemUpdateService).
 */
public interface ISystemUpdateManager extends IInterface {

    int getRemoteVersion() throws RemoteException;

    /**
     * A non-null result means the policy was taken.
     */
    String setSystemUpdatePolicy(String policy) throws RemoteException;

    String getSystemUpdatePolicy() throws RemoteException;

    String getSystemUpdateInfo() throws RemoteException;

    String checkForSystemUpdate(String option) throws RemoteException;

    String installSystemUpdate(String version) throws RemoteException;

    /**
     * Service-side base: an implementation extends this class, and onTransact unpacks each
     * incoming call and invokes the matching method.
     */
    public static abstract class Stub extends Binder implements ISystemUpdateManager {

        private static final String DESCRIPTOR = "com.norrelio.adapi.ISystemUpdateManager";

        // wire protocol: numbered from 1 in declaration order
        static final int TRANSACTION_getRemoteVersion = 1;
        static final int TRANSACTION_setSystemUpdatePolicy = 2;
        static final int TRANSACTION_getSystemUpdatePolicy = 3;
        static final int TRANSACTION_getSystemUpdateInfo = 4;
        static final int TRANSACTION_checkForSystemUpdate = 5;
        static final int TRANSACTION_installSystemUpdate = 6;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISystemUpdateManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ISystemUpdateManager) {
                return (ISystemUpdateManager) iInterface;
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
                case TRANSACTION_setSystemUpdatePolicy: {
                    data.enforceInterface(DESCRIPTOR);
                    String _policy = data.readString();
                    String _result = this.setSystemUpdatePolicy(_policy);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSystemUpdatePolicy: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getSystemUpdatePolicy();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSystemUpdateInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getSystemUpdateInfo();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_checkForSystemUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    String _option = data.readString();
                    String _result = this.checkForSystemUpdate(_option);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_installSystemUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    String _version = data.readString();
                    String _result = this.installSystemUpdate(_version);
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
        private static class Proxy implements ISystemUpdateManager {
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

            public String setSystemUpdatePolicy(String policy) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(policy);
                    this.mRemote.transact(TRANSACTION_setSystemUpdatePolicy, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getSystemUpdatePolicy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getSystemUpdatePolicy, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getSystemUpdateInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getSystemUpdateInfo, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String checkForSystemUpdate(String option) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(option);
                    this.mRemote.transact(TRANSACTION_checkForSystemUpdate, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String installSystemUpdate(String version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(version);
                    this.mRemote.transact(TRANSACTION_installSystemUpdate, _data, _reply, 0);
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
