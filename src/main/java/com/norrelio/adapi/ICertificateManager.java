/*
 * Carries certificate operations between processes as strings over Binder, with the same six
 * methods as the calendar interface plus four more that take a criteria string. A client obtains
 * an ICertificateManager through asInterface and calls it like a local object. Across processes,
 * the Proxy packs the token and, for all but getRemoteVersion, one string into a parcel, sends the
 * method's transaction code and waits. On the service side, Stub.onTransact verifies the token,
 * unpacks the string, invokes the implementation and writes back a status marker and the returned
 * string. The ten codes and the descriptor form the contract both sides must share.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The console's certificates, as JSON text (see NorreLioCertificateManagerService).
 */
public interface ICertificateManager extends IInterface {

    /**
     * The only method here whose result is an int rather than a string, and the only one that
     * sends nothing beyond the token.
     */
    int getRemoteVersion() throws RemoteException;

    /**
     * JSON text is passed through unchanged: a null request arrives as null on the service side,
     * and a null result comes back as null.
     */
    String list(String selection) throws RemoteException;

    /**
     * query, insert, update and delete each send one nullable string and receive one back; what
     * the text contains is up to the implementation and its callers.
     */
    String query(String condition) throws RemoteException;

    String insert(String data) throws RemoteException;

    String update(String data) throws RemoteException;

    String delete(String data) throws RemoteException;

    /**
     * enroll, renew, sync and cancel follow the same one-string-in, one-string-out shape under
     * codes 7 to 10. Adding an argument to any of them means changing the Proxy's writes and the
     * matching case's reads together.
     */
    String enroll(String criteria) throws RemoteException;

    String renew(String criteria) throws RemoteException;

    String sync(String criteria) throws RemoteException;

    String cancel(String criteria) throws RemoteException;

    /**
     * Service-side base: an implementation extends this class, and onTransact unpacks each
     * incoming call and invokes the matching method.
     */
    public static abstract class Stub extends Binder implements ICertificateManager {

        /**
         * The Proxy writes this first into every request, and enforceInterface checks it in each
         * numbered case, so a parcel aimed at another interface throws before its string is read.
         * attachInterface also files this object under it.
         */
        private static final String DESCRIPTOR = "com.norrelio.adapi.ICertificateManager";

        // wire protocol: numbered from 1 in declaration order
        static final int TRANSACTION_getRemoteVersion = 1;
        static final int TRANSACTION_list = 2;
        static final int TRANSACTION_query = 3;
        static final int TRANSACTION_insert = 4;
        static final int TRANSACTION_update = 5;
        static final int TRANSACTION_delete = 6;
        /**
         * Codes 7 to 10 follow delete in declaration order. A service that only knows codes 1 to 6
         * passes 7 and above to Binder's default handling, which returns false, so the call
         * reaches no method of the service.
         */
        static final int TRANSACTION_enroll = 7;
        static final int TRANSACTION_renew = 8;
        static final int TRANSACTION_sync = 9;
        static final int TRANSACTION_cancel = 10;

        public Stub() {
            // Needed before the object is handed out: without it, queryLocalInterface would find
            // nothing here, and same-process callers would be routed through a Proxy and pay the
            // parceling cost.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the implementation itself for a binder in this process,
         * and otherwise a Proxy, so callers need not know which side they are on.
         */
        public static ICertificateManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ICertificateManager) {
                return (ICertificateManager) iInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case follows one order: verify the token, read the arguments, call the
         * implementation, write the marker, write the result. Writing the result before the marker
         * would make the Proxy read the result slot as the marker.
         */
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
                case TRANSACTION_list: {
                    data.enforceInterface(DESCRIPTOR);
                    String _selection = data.readString();
                    String _result = this.list(_selection);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_query: {
                    data.enforceInterface(DESCRIPTOR);
                    String _condition = data.readString();
                    String _result = this.query(_condition);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_insert: {
                    data.enforceInterface(DESCRIPTOR);
                    String _data = data.readString();
                    String _result = this.insert(_data);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_update: {
                    data.enforceInterface(DESCRIPTOR);
                    String _data = data.readString();
                    String _result = this.update(_data);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_delete: {
                    data.enforceInterface(DESCRIPTOR);
                    String _data = data.readString();
                    String _result = this.delete(_data);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // enroll, renew, sync and cancel read their criteria the same way as the earlier
                // cases, so a null the caller wrote comes through as null.
                case TRANSACTION_enroll: {
                    data.enforceInterface(DESCRIPTOR);
                    String _criteria = data.readString();
                    String _result = this.enroll(_criteria);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_renew: {
                    data.enforceInterface(DESCRIPTOR);
                    String _criteria = data.readString();
                    String _result = this.renew(_criteria);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_sync: {
                    data.enforceInterface(DESCRIPTOR);
                    String _criteria = data.readString();
                    String _result = this.sync(_criteria);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_cancel: {
                    data.enforceInterface(DESCRIPTOR);
                    String _criteria = data.readString();
                    String _result = this.cancel(_criteria);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Any other code, including a newer client's code 11 or above, falls to Binder's
            // default handling, which answers the framework's own codes and returns false
            // otherwise.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: each method writes its arguments in a fixed order, makes a blocking call
         * and reads the reply.
         */
        private static class Proxy implements ICertificateManager {
            /**
             * Every call goes through this binder, and asBinder hands it out, so callers comparing
             * binders see the service's binder, not the Proxy.
             */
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
                // Parcels are borrowed from a pool. The finally block gives both back whether
                // transact or a read throws, and _result is filled before that so nothing reads a
                // recycled parcel.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // With flags 0 the call is synchronous: transact does not return until the
                    // service has written its reply.
                    this.mRemote.transact(TRANSACTION_getRemoteVersion, _data, _reply, 0);
                    // If the service wrote an exception instead of the no-exception marker, it is
                    // rethrown here and _result is never assigned; the method then exits through
                    // the finally block.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String list(String selection) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(selection);
                    this.mRemote.transact(TRANSACTION_list, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String query(String condition) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(condition);
                    this.mRemote.transact(TRANSACTION_query, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String insert(String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(data);
                    this.mRemote.transact(TRANSACTION_insert, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String update(String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(data);
                    this.mRemote.transact(TRANSACTION_update, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String delete(String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(data);
                    this.mRemote.transact(TRANSACTION_delete, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Uses the same steps as the other string calls, with the criteria text as the only
             * argument after the token, so enroll(null) sends a null string marker rather than
             * failing on the client side.
             */
            public String enroll(String criteria) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(criteria);
                    this.mRemote.transact(TRANSACTION_enroll, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String renew(String criteria) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(criteria);
                    // For instance, renew with some criteria text sends code 8 carrying the token
                    // and that text. It returns the string the service wrote after its marker,
                    // which may be null.
                    this.mRemote.transact(TRANSACTION_renew, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String sync(String criteria) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(criteria);
                    this.mRemote.transact(TRANSACTION_sync, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String cancel(String criteria) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(criteria);
                    // The Proxy and the Stub both refer to the same constant for code 10, so
                    // renumbering changes both sides of this build but not a peer built
                    // separately.
                    this.mRemote.transact(TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // The release order of the two parcels does not matter, since both are
                    // released after _result has been taken from the reply.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
