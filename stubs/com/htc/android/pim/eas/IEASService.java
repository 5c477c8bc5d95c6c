// Stand-in for the mail program's Exchange library (com.htc.android.pim.eas): the interface of its
// Exchange service (com.htc.android.mail.eassvc.EASAppSvc), as AIDL would generate it.
package com.htc.android.pim.eas;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEASService extends IInterface {
    /** 0 normal, 1 airplane mode, 2 roaming. */
    int getPhoneStatus() throws RemoteException;

    /** The signed-in Exchange account, or null. */
    EASLoginConfig getLoginConfig() throws RemoteException;

    /** Searches the company directory (global address list). */
    EASGalSearchResult searchGAL(String key) throws RemoteException;

    abstract class Stub extends Binder implements IEASService {
        private static final String DESCRIPTOR = "com.htc.android.pim.eas.IEASService";
        static final int TRANSACTION_getPhoneStatus = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getLoginConfig = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_searchGAL = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEASService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IEASService) {
                return (IEASService) local;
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
                case TRANSACTION_getPhoneStatus:
                    data.enforceInterface(DESCRIPTOR);
                    int status = getPhoneStatus();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                case TRANSACTION_getLoginConfig:
                    data.enforceInterface(DESCRIPTOR);
                    writeResult(reply, getLoginConfig());
                    return true;
                case TRANSACTION_searchGAL:
                    data.enforceInterface(DESCRIPTOR);
                    writeResult(reply, searchGAL(data.readString()));
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static void writeResult(Parcel reply, android.os.Parcelable result) {
            reply.writeNoException();
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }

        private static class Proxy implements IEASService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int code, String arg, boolean hasArg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (hasArg) {
                        data.writeString(arg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            public int getPhoneStatus() throws RemoteException {
                Parcel reply = call(TRANSACTION_getPhoneStatus, null, false);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            public EASLoginConfig getLoginConfig() throws RemoteException {
                Parcel reply = call(TRANSACTION_getLoginConfig, null, false);
                try {
                    return reply.readInt() != 0 ? EASLoginConfig.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            public EASGalSearchResult searchGAL(String key) throws RemoteException {
                Parcel reply = call(TRANSACTION_searchGAL, key, true);
                try {
                    return reply.readInt() != 0 ? EASGalSearchResult.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
