/*
 * Defines the Binder interface between a client app and the console's signage service, with both
 * ends of the connection. A client turns the binder it gets from binding into an ISignageService
 * through Stub.asInterface. Inside the same process that yields the service object itself, and
 * otherwise a Proxy. Each Proxy method packs the descriptor and its arguments into a Parcel, sends
 * them under its transaction code, then reads a status header and the result; Stub.onTransact
 * reads and writes in the same order. The manager getters return further binders, which the client
 * wraps through each manager's own Stub.asInterface.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The console's signage service, bound by explicit component; it hands out the console's managers.
 * Each call carries the remote version its wrapper checks first (NorreLioSignageService).
 */
public interface ISignageService extends IInterface {

    /**
     * Package and class of the component for the explicit bind; both must match the console's
     * service exactly, or the bind resolves to no service.
     */
    public static final String SERVICE_PACKAGE_NAME = "com.norrelio.console";
    public static final String SERVICE_CLASS_NAME = "com.norrelio.console.SignageService";

    /**
     * Interface version: the newest call here, getPreferenceManager, came with it.
     */
    public static final int VERSION = 20230616;

    /**
     * Returns the service side's own interface version as a plain int; comparing it with VERSION
     * tells a caller whether newer calls, such as getPreferenceManager, can be used.
     */
    int getRemoteVersion() throws RemoteException;

    /**
     * A token the device's local REST service accepts, for a caller holding the permission.
     */
    String getMagicToken(String permission) throws RemoteException;

    /**
     * The permission name and the answer code are sent unchanged, string first and int second; the
     * int is not interpreted on this side.
     */
    void requestPermission(String permission, int answer) throws RemoteException;

    /**
     * Writes a bug report into the folder desc.
     */
    void saveBugReport(String desc) throws RemoteException;

    /**
     * Fills extras (an out parameter) with the persist-logging options.
     */
    boolean isPersistLoggingEnabled(Bundle extras) throws RemoteException;

    /**
     * extras travels in (an in parameter) with the persist-logging options.
     */
    void setPersistLoggingEnabled(boolean enable, Bundle extras) throws RemoteException;

    /**
     * Travels as one int, 1 for true and 0 for false, and the proxy turns any non-zero value back
     * into true.
     */
    boolean isServiceReady() throws RemoteException;

    /**
     * Each manager getter returns a live remote object rather than data: the reply carries a
     * binder, which the proxy wraps with that manager's Stub.asInterface, so a null on the service
     * side stays null for the caller.
     */
    ICertificateManager getCertificateManager() throws RemoteException;

    ICalendarManager getCalendarManager() throws RemoteException;

    ISolutionManager getSolutionManager() throws RemoteException;

    ITaskManager getTaskManager() throws RemoteException;

    /**
     * The console's service policy, JSON text.
     */
    String getServicePolicy() throws RemoteException;

    IUserManager getUserManager() throws RemoteException;

    ISystemUpdateManager getSystemUpdateManager() throws RemoteException;

    IPreferenceManager getPreferenceManager() throws RemoteException;

    /**
     * Service-side base: an implementation extends this class, and onTransact unpacks each
     * incoming call and invokes the matching method.
     */
    public static abstract class Stub extends Binder implements ISignageService {

        /**
         * Written first into every request and checked first by onTransact; both ends must use
         * this same text, or enforceInterface rejects the call with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.norrelio.adapi.ISignageService";

        // wire protocol: numbered from 1 in declaration order
        static final int TRANSACTION_getRemoteVersion = 1;
        static final int TRANSACTION_getMagicToken = 2;
        static final int TRANSACTION_requestPermission = 3;
        static final int TRANSACTION_saveBugReport = 4;
        static final int TRANSACTION_isPersistLoggingEnabled = 5;
        static final int TRANSACTION_setPersistLoggingEnabled = 6;
        static final int TRANSACTION_isServiceReady = 7;
        static final int TRANSACTION_getCertificateManager = 8;
        static final int TRANSACTION_getCalendarManager = 9;
        static final int TRANSACTION_getSolutionManager = 10;
        static final int TRANSACTION_getTaskManager = 11;
        static final int TRANSACTION_getServicePolicy = 12;
        static final int TRANSACTION_getUserManager = 13;
        static final int TRANSACTION_getSystemUpdateManager = 14;
        /**
         * The newest call takes the last code, 15. Appending keeps the earlier codes fixed, while
         * inserting or reordering would shift them, so older clients and services would invoke the
         * wrong method.
         */
        static final int TRANSACTION_getPreferenceManager = 15;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface finds it; that is
         * what lets asInterface hand back the object itself to callers in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder whose local interface is an ISignageService is
         * returned directly, so its calls skip parceling. Any other binder, including one from
         * another process, is wrapped in a new Proxy on every call.
         */
        public static ISignageService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ISignageService) {
                return (ISignageService) iInterface;
            }
            return new Proxy(binder);
        }

        /**
         * The stub is itself the Binder, so this object is what gets sent to clients.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the descriptor, reads the arguments in the order the Proxy wrote them
         * and calls the implementation. It then writes the no-exception header before any result,
         * because the Proxy calls readException before reading results.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The descriptor query is answered before, and without, enforceInterface; the
                // reply holds just the descriptor.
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
                case TRANSACTION_getMagicToken: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString can yield null, which reaches the implementation as is.
                    String _permission = data.readString();
                    String _result = this.getMagicToken(_permission);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_requestPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    // The string must be read before the int, matching the Proxy's write order;
                    // swapping them would misread both values.
                    String _permission = data.readString();
                    int _answer = data.readInt();
                    this.requestPermission(_permission, _answer);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_saveBugReport: {
                    data.enforceInterface(DESCRIPTOR);
                    String _desc = data.readString();
                    this.saveBugReport(_desc);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPersistLoggingEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // The extras argument is out only: the service gets a fresh empty Bundle,
                    // never the caller's contents, and the implementation fills it.
                    Bundle _extras = new Bundle();
                    boolean _result = this.isPersistLoggingEnabled(_extras);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    // The reply holds the result as 1 or 0, then a presence flag, then the Bundle,
                    // and the Proxy reads them in that order. The flag is always 1 here, because
                    // _extras was created just above.
                    if (_extras != null) {
                        reply.writeInt(1);
                        _extras.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setPersistLoggingEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints, and any non-zero value counts as true.
                    boolean _enable = (data.readInt() != 0);
                    // A leading 0 marker means the caller passed null, so the implementation
                    // receives null rather than an empty Bundle.
                    Bundle _extras = (data.readInt() != 0) ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.setPersistLoggingEnabled(_enable, _extras);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isServiceReady: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isServiceReady();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getCertificateManager: {
                    data.enforceInterface(DESCRIPTOR);
                    ICertificateManager _result = this.getCertificateManager();
                    reply.writeNoException();
                    // asBinder gives either the stub of a local manager or the binder a manager
                    // proxy holds, so either kind can be sent back.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getCalendarManager: {
                    data.enforceInterface(DESCRIPTOR);
                    ICalendarManager _result = this.getCalendarManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getSolutionManager: {
                    data.enforceInterface(DESCRIPTOR);
                    ISolutionManager _result = this.getSolutionManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getTaskManager: {
                    data.enforceInterface(DESCRIPTOR);
                    ITaskManager _result = this.getTaskManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getServicePolicy: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getServicePolicy();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getUserManager: {
                    data.enforceInterface(DESCRIPTOR);
                    IUserManager _result = this.getUserManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getSystemUpdateManager: {
                    data.enforceInterface(DESCRIPTOR);
                    ISystemUpdateManager _result = this.getSystemUpdateManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getPreferenceManager: {
                    data.enforceInterface(DESCRIPTOR);
                    IPreferenceManager _result = this.getPreferenceManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: each method writes its arguments in a fixed order, makes a blocking call
         * and reads the reply.
         */
        private static class Proxy implements ISignageService {
            /**
             * The remote binder this proxy was built on; every call goes through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the remote binder, not the proxy, so the object can be passed on in another
             * Binder call.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Answered locally from DESCRIPTOR, without a remote call.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Every proxy method follows the same steps: obtain two Parcels, write the interface
             * token, and transact with flags 0 so the thread waits for the reply. It then calls
             * readException to rethrow a failure reported in the reply and reads the results. The
             * finally block recycles both Parcels even when transact or readException throws.
             */
            public int getRemoteVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getRemoteVersion, _data, _reply, 0);
                    // Must come before readInt, because the reply starts with the status header;
                    // skipping it would read that header as the version.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getMagicToken(String permission) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(permission);
                    this.mRemote.transact(TRANSACTION_getMagicToken, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void requestPermission(String permission, int answer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(permission);
                    // Written after the permission string to match the read order in onTransact.
                    _data.writeInt(answer);
                    this.mRemote.transact(TRANSACTION_requestPermission, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void saveBugReport(String desc) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(desc);
                    this.mRemote.transact(TRANSACTION_saveBugReport, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * No extras are sent; the service's Bundle comes back after the result and a presence
             * flag, and readFromParcel copies it into the caller's extras. Since the service side
             * always sets that flag, the caller must pass a non-null Bundle here.
             */
            public boolean isPersistLoggingEnabled(Bundle extras) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isPersistLoggingEnabled, _data, _reply, 0);
                    _reply.readException();
                    _result = (_reply.readInt() != 0);
                    if (_reply.readInt() != 0) {
                        extras.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setPersistLoggingEnabled(boolean enable, Bundle extras) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as 1 or 0 to match the int read on the service side.
                    _data.writeInt(enable ? 1 : 0);
                    // A null extras is sent as a single 0 so the service sees null; otherwise a 1
                    // comes before the Bundle's contents.
                    if (extras != null) {
                        _data.writeInt(1);
                        extras.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.mRemote.transact(TRANSACTION_setPersistLoggingEnabled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isServiceReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_isServiceReady, _data, _reply, 0);
                    _reply.readException();
                    _result = (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public ICertificateManager getCertificateManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ICertificateManager _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getCertificateManager, _data, _reply, 0);
                    _reply.readException();
                    // asInterface returns null for a null binder, and the manager object itself
                    // when the service runs in this process.
                    _result = ICertificateManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public ICalendarManager getCalendarManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ICalendarManager _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getCalendarManager, _data, _reply, 0);
                    _reply.readException();
                    _result = ICalendarManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public ISolutionManager getSolutionManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ISolutionManager _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getSolutionManager, _data, _reply, 0);
                    _reply.readException();
                    _result = ISolutionManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public ITaskManager getTaskManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ITaskManager _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getTaskManager, _data, _reply, 0);
                    _reply.readException();
                    _result = ITaskManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getServicePolicy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getServicePolicy, _data, _reply, 0);
                    _reply.readException();
                    // The policy text is returned as received, and it is null when the service
                    // returned null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public IUserManager getUserManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IUserManager _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getUserManager, _data, _reply, 0);
                    _reply.readException();
                    _result = IUserManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public ISystemUpdateManager getSystemUpdateManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ISystemUpdateManager _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getSystemUpdateManager, _data, _reply, 0);
                    _reply.readException();
                    _result = ISystemUpdateManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public IPreferenceManager getPreferenceManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IPreferenceManager _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getPreferenceManager, _data, _reply, 0);
                    _reply.readException();
                    // Sent as code 15; a service whose remote version is below VERSION may not
                    // handle that code, so a caller should check getRemoteVersion first.
                    _result = IPreferenceManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
