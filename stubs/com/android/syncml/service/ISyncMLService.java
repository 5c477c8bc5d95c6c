// Stand-in for the SyncML program's service interface (that program syncs the MyPhonebook
// contacts with the carrier's server), as AIDL would generate it.
package com.android.syncml.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISyncMLService extends IInterface {
    /** Stops a running sync. */
    void cancelSync() throws RemoteException;

    /** True while no sync runs. */
    boolean isIdle() throws RemoteException;

    /** True once a sync with the server has succeeded. */
    boolean isSyncedWithTheServer() throws RemoteException;

    abstract class Stub extends Binder implements ISyncMLService {
        private static final String DESCRIPTOR = "com.android.syncml.service.ISyncMLService";
        static final int TRANSACTION_cancelSync = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isIdle = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isSyncedWithTheServer = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISyncMLService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISyncMLService) {
                return (ISyncMLService) local;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_cancelSync:
                    data.enforceInterface(DESCRIPTOR);
                    cancelSync();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isIdle:
                    data.enforceInterface(DESCRIPTOR);
                    boolean idle = isIdle();
                    reply.writeNoException();
                    reply.writeInt(idle ? 1 : 0);
                    return true;
                case TRANSACTION_isSyncedWithTheServer:
                    data.enforceInterface(DESCRIPTOR);
                    boolean synced = isSyncedWithTheServer();
                    reply.writeNoException();
                    reply.writeInt(synced ? 1 : 0);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Unlike an AIDL-generated proxy, this one has no getInterfaceDescriptor method.
         */
        private static class Proxy implements ISyncMLService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            private int call(int code, boolean hasResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return hasResult ? reply.readInt() : 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void cancelSync() throws RemoteException {
                call(TRANSACTION_cancelSync, false);
            }

            public boolean isIdle() throws RemoteException {
                return call(TRANSACTION_isIdle, true) != 0;
            }

            public boolean isSyncedWithTheServer() throws RemoteException {
                return call(TRANSACTION_isSyncedWithTheServer, true) != 0;
            }
        }
    }
}
