/*
 * Lets other processes fetch preferences grouped by an integer scope. list returns text for a
 * scope and a string selection; getValues returns a ContentValues for a scope, a key list and a
 * selection list. Calls cross Binder the same way as on the other interfaces here: the Proxy
 * writes the token and arguments in order, Stub.onTransact reads them back in that order, and the
 * reply carries a no-exception marker before the result. getValues adds a presence flag ahead of
 * its ContentValues so that a null result survives the trip.
 */
package com.norrelio.adapi;

import android.content.ContentValues;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import java.util.List;

/**
 * The console's preferences by scope (see NorreLioPreferenceManagerService).
 */
public interface IPreferenceManager extends IInterface {

    int getRemoteVersion() throws RemoteException;

    /**
     * The scope travels as an int ahead of the selection string, and the service must read them in
     * that order.
     */
    String list(int scope, String selection) throws RemoteException;

    /**
     * The ContentValues result and the string lists travel in their Parcel forms.
     */
    ContentValues getValues(int scope, List<String> keys, List<String> selection) throws RemoteException;

    /**
     * Service-side base: an implementation extends this class, and onTransact unpacks each
     * incoming call and invokes the matching method.
     */
    public static abstract class Stub extends Binder implements IPreferenceManager {

        /**
         * Written at the start of every request and checked by enforceInterface, so a request
         * meant for another interface is refused before scope is read.
         */
        private static final String DESCRIPTOR = "com.norrelio.adapi.IPreferenceManager";

        // wire protocol: numbered from 1 in declaration order
        static final int TRANSACTION_getRemoteVersion = 1;
        static final int TRANSACTION_list = 2;
        static final int TRANSACTION_getValues = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPreferenceManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IPreferenceManager) {
                return (IPreferenceManager) iInterface;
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
                case TRANSACTION_list: {
                    data.enforceInterface(DESCRIPTOR);
                    // In both cases scope is read before the string and the lists, matching the
                    // Proxy's writes; the int itself is passed on unchecked.
                    int _scope = data.readInt();
                    String _selection = data.readString();
                    String _result = this.list(_scope, _selection);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getValues: {
                    data.enforceInterface(DESCRIPTOR);
                    int _scope = data.readInt();
                    // The two string lists are read back to back. A null list the Proxy wrote
                    // comes out as null here, and an empty list as an empty list.
                    List<String> _keys = data.createStringArrayList();
                    List<String> _selection = data.createStringArrayList();
                    ContentValues _result = this.getValues(_scope, _keys, _selection);
                    reply.writeNoException();
                    // The leading int says whether a ContentValues follows: 1 means its contents
                    // come next, 0 means nothing more. The Proxy reads the same int and creates
                    // the object only when it is non-zero.
                    if (_result != null) {
                        reply.writeInt(1);
                        // The flag marks the object as a return value for writeToParcel.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: each method writes its arguments in a fixed order, makes a blocking call
         * and reads the reply.
         */
        private static class Proxy implements IPreferenceManager {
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

            public String list(int scope, String selection) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(scope);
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

            public ContentValues getValues(int scope, List<String> keys, List<String> selection) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ContentValues _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(scope);
                    // keys goes before selection. Swapping these two writes would hand the service
                    // the selection as keys and the keys as selection, with no error, since both
                    // are string lists.
                    _data.writeStringList(keys);
                    _data.writeStringList(selection);
                    this.mRemote.transact(TRANSACTION_getValues, _data, _reply, 0);
                    _reply.readException();
                    // For example, a reply holding the marker and then 0 gives null, while the
                    // marker, 1 and the map's contents give a new ContentValues built from them.
                    _result = (_reply.readInt() != 0) ? ContentValues.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
