/*
 * Defines a Binder IPC contract for a remote user-management service that exchanges plain strings
 * and booleans across processes. The nested Stub is the service-side base class: its onTransact
 * maps each incoming transaction code to one abstract method, reads the arguments and writes back
 * the result. The private Proxy is the client side: each method writes an interface token and its
 * arguments into a Parcel, sends them under the matching code and reads the reply. Both sides must
 * use the same descriptor, the same codes and the same order of writes and reads for each call.
 */
package com.norrelio.adapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUserManager extends IInterface {

    public static final String SERVICE_PACKAGE_NAME = "com.norrelio.console";
    public static final String SERVICE_CLASS_NAME = "com.norrelio.console.UserManagerService";

    /**
     * 接口版本号
     */
    public static final int VERSION = 20201022;

    /**
     * Reports the version number the service side was built with, so a client can compare it with
     * VERSION to notice a peer built against a different contract.
     */
    int getRemoteVersion() throws RemoteException;


    /**
     * Each of these string calls sends one string and returns one string; Parcel.writeString
     * accepts null, so null passes through the Proxy and reaches the implementation as null.
     */
    public String list(String jsonArrayString) throws RemoteException;
    public String query(String jsonObjectString) throws RemoteException;

    public String insert(String jsonArrayString) throws RemoteException;
    public String update(String jsonArrayString) throws RemoteException;
    public String delete(String jsonArrayString) throws RemoteException;

    /**
     *目的：等待服务运行准备好
     * @params valueMS: 等待的超时时间
     * @return true: 服务可用
     */
    public boolean waitForServiceReady(long valueMS) throws RemoteException;


    /**
     * 根据用户名和密码信息到服务端验证
     * @param name  用户名
     * @param password 密码
     * @return 正确返回true
     * @throws RemoteException 远程调用出错返回
     */
    public boolean verifyPassword(String name,String password) throws RemoteException;

    /**
     * Service-side base class: a subclass implements the IUserManager methods and returns an
     * instance as its binder. Clients in other processes reach those methods only through
     * onTransact.
     */
    public static abstract class Stub extends Binder implements IUserManager {

        /**
         * Token written first by every Proxy call and checked by enforceInterface on the service
         * side; a mismatch there throws SecurityException, so both builds must carry the same
         * string.
         */
        private static final String DESCRIPTOR = "com.norrelio.adapi.IUserManager";

        /**
         * Codes must be identical in client and service builds; all eight lie above
         * FIRST_CALL_TRANSACTION's value of 1 minus one, i.e. within the user call range, and
         * changing one breaks older peers.
         */
        static final int TRANSACTION_getRemoteVersion = 1;
        static final int TRANSACTION_list = 2;
        static final int TRANSACTION_query = 3;
        static final int TRANSACTION_insert = 4;
        static final int TRANSACTION_update = 5;
        static final int TRANSACTION_delete = 6;
        static final int TRANSACTION_waitForServiceReady = 1001;
        static final int TRANSACTION_verifyPassword = 1002;

        /**
         * Registering under DESCRIPTOR lets queryLocalInterface on this binder hand back this
         * object when the caller is in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; when the binder is local, returns the implementation
         * itself so calls skip parceling entirely; otherwise wraps the remote binder in a new
         * Proxy.
         */
        public static IUserManager asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
                return iInterface != null && iInterface instanceof IUserManager?(IUserManager)iInterface:new Proxy(binder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token, reads arguments in the exact order the Proxy wrote them,
         * calls the implementation, then writes the reply; returning true marks the code as
         * handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String request;
            boolean ret;
            switch(code) {
                // Answers descriptor queries from the framework; no arguments are sent, so no
                // token check is done.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getRemoteVersion:
                    data.enforceInterface(DESCRIPTOR);
                    int remoteVersion = this.getRemoteVersion();
                    // The no-exception header must precede the value because the Proxy calls
                    // readException before reading the result; if the implementation throws, this
                    // point is never reached.
                    reply.writeNoException();
                    reply.writeInt(remoteVersion);
                    return true;
                case TRANSACTION_list:
                    data.enforceInterface(DESCRIPTOR);
                    request = data.readString();
                    String listRet = this.list(request);
                    reply.writeNoException();
                    reply.writeString(listRet);
                    return true;
                case TRANSACTION_query:
                    data.enforceInterface(DESCRIPTOR);
                    request = data.readString();
                    String queryRet = this.query(request);
                    reply.writeNoException();
                    reply.writeString(queryRet);
                    return true;
                case TRANSACTION_insert:
                    data.enforceInterface(DESCRIPTOR);
                    request = data.readString();
                    String insertRet = this.insert(request);
                    reply.writeNoException();
                    reply.writeString(insertRet);
                    return true;
                case TRANSACTION_update:
                    data.enforceInterface(DESCRIPTOR);
                    request = data.readString();
                    String updateRet = this.update(request);
                    reply.writeNoException();
                    reply.writeString(updateRet);
                    return true;
                case TRANSACTION_delete:
                    data.enforceInterface(DESCRIPTOR);
                    request = data.readString();
                    String deleteRet = this.delete(request);
                    reply.writeNoException();
                    reply.writeString(deleteRet);
                    return true;
                // Booleans travel as an int, 1 for true and 0 for false, which the Proxy turns
                // back with a nonzero test.
                case TRANSACTION_waitForServiceReady: // 派生接口
                    data.enforceInterface(DESCRIPTOR);
                    long ms = data.readLong();
                    ret = waitForServiceReady(ms);
                    reply.writeNoException();
                    reply.writeInt(ret?1:0);
                    return true;
                case TRANSACTION_verifyPassword: // 派生接口
                    data.enforceInterface(DESCRIPTOR);
                    // Name is read before password, matching the write order in
                    // Proxy.verifyPassword; swapping either side would swap the two values.
                    String name = data.readString();
                    String password = data.readString();
                    ret = verifyPassword(name, password);
                    reply.writeNoException();
                    reply.writeInt(ret?1:0);
                    return true;
            }
            // Codes not listed above go to Binder's default handling, which serves the framework's
            // own codes and reports the rest as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation bound to one remote binder. Every method follows the same
         * steps: obtain two parcels, write token and arguments, transact, rethrow any reported
         * exception, read the result, recycle both parcels.
         */
        private static class Proxy implements IUserManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the remote binder rather than the proxy, so passing this object on hands
             * over the underlying connection.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public int getRemoteVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int remoteVersion;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes a two-way call: the calling thread blocks until the service
                    // has run the method and replied.
                    this.mRemote.transact(TRANSACTION_getRemoteVersion, _data, _reply, 0);
                    // Rethrows an exception the service side wrote into the reply, instead of
                    // reading its bytes as a result.
                    _reply.readException();
                    remoteVersion = _reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws; neither may be used afterwards.
                    _reply.recycle();
                    _data.recycle();
                }

                return remoteVersion;
            }

            /**
             * The request string is written after the token; the service reads it back with a
             * single readString, so adding arguments requires matching changes on both sides.
             */
            public String list(String request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String result = null;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(request);
                    this.mRemote.transact(TRANSACTION_list, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public String query(String request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String result = null;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(request);
                    this.mRemote.transact(TRANSACTION_query, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public String insert(String request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String result = null;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(request);
                    this.mRemote.transact(TRANSACTION_insert, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public String update(String request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String result = null;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(request);
                    this.mRemote.transact(TRANSACTION_update, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }

            public String delete(String request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String result = null;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(request);
                    this.mRemote.transact(TRANSACTION_delete, _data, _reply, 0);
                    _reply.readException();
                    result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return result;
            }
            /**
             * The timeout is sent as a long; the caller stays blocked in transact for as long as
             * the service side takes to answer. A reply int of 0 gives false, any other value
             * gives true.
             */
            public boolean waitForServiceReady(long valueMS) throws RemoteException {
                boolean ret = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(valueMS);
                    this.mRemote.transact(TRANSACTION_waitForServiceReady, _data, _reply, 0);
                    _reply.readException();
                    ret = (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return ret;
            }

            /**
             * Name and password are written as two consecutive strings in this order, which the
             * service side relies on when reading them back.
             */
            public boolean verifyPassword(String name,String password) throws RemoteException {
                boolean ret = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(password);
                    this.mRemote.transact(TRANSACTION_verifyPassword, _data, _reply, 0);
                    _reply.readException();
                    ret = (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return ret;
            }
        }
    }
}
