/*
 * Defines a Binder IPC contract with these calls: read a status string, set and read an enabled
 * flag, save, load and clear custom host settings, read the active host settings, and read a
 * version number. A caller wraps a service IBinder with Stub.asInterface, which returns the local
 * object when the binder lives in the same process and a Proxy otherwise. Each Proxy method writes
 * the interface token and its arguments into a Parcel, calls transact with a fixed code, then
 * reads an exception marker and any result. Stub.onTransact matches the code, checks the token,
 * unpacks the arguments in the same order, calls the concrete implementation and writes the reply.
 * Proxy and Stub must agree on codes and parcel field order, so a change on one side must be
 * mirrored on the other.
 */
package com.norrelio.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NorreLioCareAidlInterface extends IInterface {
    /**
     * Package and class names of the service component; nothing in this interface reads them, so
     * they only matter to code that locates and binds the service.
     */
    public static final String SERVICE_PACKAGE_NAME = "com.norrelio.icareservice";
    public static final String SERVICE_CLASS_NAME = "com.norrelio.cloud.iCareService";
    /**
     * Version constant of this contract; it is independent of getRemoteVersion, which returns
     * whatever the service side reports.
     */
    public static final int VERSION = 20190419;

    /**
     * Every method here can throw RemoteException when the transaction fails, for example when the
     * service process has died.
     */
    String getStatus() throws RemoteException;
    /**
     * The flag crosses the process boundary as an int, 1 for true and 0 for false.
     */
    void setEnabled(boolean enabled) throws RemoteException;
    boolean getEnabled() throws RemoteException;
    /**
     * The argument order hostName, hostPort, hostProtocol is also the parcel order.
     * Stub.onTransact reads the values back in exactly this sequence.
     */
    void saveCustomHostSettings(String hostName, int hostPort, String hostProtocol) throws RemoteException;
    /**
     * The returned string passes through readString unchanged, so its format is decided entirely
     * by the service implementation.
     */
    String loadCustomHostSettings() throws RemoteException;
    void clearCustomHostSettings() throws RemoteException;
    String getActivateHostSettings() throws RemoteException;
    int getRemoteVersion() throws RemoteException;

    /**
     * A service extends Stub and supplies the interface methods; Stub only supplies the dispatch
     * from transaction codes to those methods.
     */
    public static abstract class Stub extends Binder implements NorreLioCareAidlInterface {
        /**
         * Proxy writes this token on every call and onTransact checks it with enforceInterface,
         * which throws SecurityException on a mismatch, so both sides must use the identical
         * string.
         */
        private static final String DESCRIPTOR = "com.norrelio.cloud.NorreLioCareAidlInterface";
        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, and rise by one per method, so
         * getRemoteVersion is 1 + 7 = 8; inserting or reordering entries shifts the codes and
         * breaks an already-built peer.
         */
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getEnabled = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_saveCustomHostSettings = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_loadCustomHostSettings = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_clearCustomHostSettings = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getActivateHostSettings = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getRemoteVersion = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object and bypass the proxy for in-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static NorreLioCareAidlInterface asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns non-null only when the binder is a local Stub; for a
            // binder from another process it returns null and the Proxy path is taken.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(((iin != null) && (iin instanceof NorreLioCareAidlInterface))) {
                return ((NorreLioCareAidlInterface) iin);
            }
            return new NorreLioCareAidlInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // The descriptor query is answered without enforceInterface, because the caller
                // sends no token for it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getStatus: {
                    // enforceInterface consumes the token at the front of data, which leaves the
                    // read position at the first argument.
                    data.enforceInterface(descriptor);
                    String result = getStatus();
                    // The no-exception marker must precede the result, because Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_setEnabled: {
                    data.enforceInterface(descriptor);
                    // Any nonzero int counts as true; Proxy always sends 1 or 0.
                    boolean value = (0 != data.readInt());
                    setEnabled(value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getEnabled: {
                    data.enforceInterface(descriptor);
                    boolean result = getEnabled();
                    reply.writeNoException();
                    // Encoded as 1 or 0 to match Proxy, which treats any nonzero int as true.
                    reply.writeInt((result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_saveCustomHostSettings: {
                    data.enforceInterface(descriptor);
                    // A null string written by the proxy arrives here as null, so the
                    // implementation must cope with null hostName or hostProtocol.
                    String hostName = data.readString();
                    int hostPort = data.readInt();
                    String hostProtocol = data.readString();
                    saveCustomHostSettings(hostName, hostPort, hostProtocol);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_loadCustomHostSettings: {
                    data.enforceInterface(descriptor);
                    String result = loadCustomHostSettings();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_clearCustomHostSettings: {
                    data.enforceInterface(descriptor);
                    clearCustomHostSettings();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getActivateHostSettings: {
                    data.enforceInterface(descriptor);
                    String result = getActivateHostSettings();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getRemoteVersion: {
                    data.enforceInterface(descriptor);
                    int version = getRemoteVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder.onTransact, which handles system codes
                    // such as ping and dump and returns false for anything else.
                    break;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements NorreLioCareAidlInterface {
            /**
             * The remote binder every call is sent through; it is set once in the constructor and
             * never replaced.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returning the remote binder means asInterface applied to this result yields a
                // new Proxy over the same binder.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getStatus() throws RemoteException {
                // Both parcels come from the Parcel pool and are recycled in finally, so they
                // return to the pool even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous: the calling thread blocks until the
                    // service writes its reply.
                    mRemote.transact(TRANSACTION_getStatus, data, reply, 0);
                    // readException rethrows an exception recorded by the service side, such as
                    // the SecurityException from a token mismatch, before any result is read.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends 1 or 0; onTransact maps any nonzero value back to true.
                    data.writeInt((enabled ? 1 : 0));
                    mRemote.transact(TRANSACTION_setEnabled, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getEnabled, data, reply, 0);
                    reply.readException();
                    // Mirrors onTransact, which writes 1 for true and 0 for false.
                    result = (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void saveCustomHostSettings(String hostName, int hostPort, String hostProtocol) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(hostName);
                    // The port is sent as a raw int with no range check on this side, so any value
                    // reaches the service unchanged.
                    data.writeInt(hostPort);
                    data.writeString(hostProtocol);
                    mRemote.transact(TRANSACTION_saveCustomHostSettings, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String loadCustomHostSettings() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is written, so the service reads no arguments for this code.
                    mRemote.transact(TRANSACTION_loadCustomHostSettings, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void clearCustomHostSettings() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // This call returns no value; success is signalled only by readException
                    // returning without throwing.
                    mRemote.transact(TRANSACTION_clearCustomHostSettings, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getActivateHostSettings() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getActivateHostSettings, data, reply, 0);
                    reply.readException();
                    // The string may be null if the service implementation returned null, since
                    // readString reproduces a written null.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getRemoteVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent with code FIRST_CALL_TRANSACTION + 7, which is 8; this must match the
                    // onTransact case.
                    mRemote.transact(TRANSACTION_getRemoteVersion, data, reply, 0);
                    reply.readException();
                    // The value is whatever the service's getRemoteVersion returned, not this
                    // interface's VERSION constant; comparing the two is left to the caller.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
