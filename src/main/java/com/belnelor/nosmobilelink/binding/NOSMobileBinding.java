/*
 * Defines a Binder interface with five calls that let another app start, stop, query and
 * permission-check the scan service. Stub is the receiving side: onTransact checks the interface
 * token, reads arguments in the order the Proxy wrote them, calls the implementation, and writes a
 * no-exception marker followed by any result. Proxy is the calling side: each method packs the
 * token and arguments, makes a synchronous transact with the matching code, then reads the marker
 * and result. asInterface chooses between the two, and both sides must agree on DESCRIPTOR, the
 * codes and the argument order.
 */
package com.belnelor.nosmobilelink.binding;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * SDK 연동으로 스캔 서비스를 시작하기 위한 API
 *
 */
public interface NOSMobileBinding extends IInterface{

    /**
     * SDK Scan Service Start
     * @param serviceID
     * @param spareParam
     * @throws RemoteException
     */
    public void sdkServiceStart(String serviceID, String spareParam) throws RemoteException;
    /**
     * SDK Scan Service Stop
     * @param serviceID
     * @param spareParam
     * @throws RemoteException
     */
    public void sdkServiceStop(String serviceID, String spareParam) throws RemoteException;
    /**
     * NOSMobile Scan Service Start
     * @param serviceID
     * @param spareParam
     * @param fromFlag
     * @return long
     * @throws RemoteException
     */
    public long sdkServiceStartAdv(String serviceID, String spareParam, int fromFlag) throws RemoteException;
    /**
     * 서비스가 동작하는지 체크한다.
     * @param serviceID
     * @param spareParam
     * @return boolean
     * @throws RemoteException
     */
    public boolean sdkServiceState(String serviceID, String spareParam) throws RemoteException;
    /**
     * 서비스가 실행할 수 있는지 결과를 return한다
     * @param serviceID
     * @param spareParam
     * @return boolean
     * @throws RemoteException
     */
    public boolean sdkServiceCheckPermission(String serviceID, String spareParam) throws RemoteException;


    public static abstract class Stub extends Binder implements NOSMobileBinding {
        /**
         * Interface token that the Proxy writes, onTransact enforces and queryLocalInterface uses
         * as its key. Changing it breaks callers that still send the old string.
         */
        private static final String DESCRIPTOR = "com.belnelor.nosmobilelink.binding.NOSMobileBinding";
        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION. Each code must stay equal
         * on caller and receiver, since the code alone picks the method.
         */
        static final int TRANSACTION_sdkServiceStart = 1;
        static final int TRANSACTION_sdkServiceStop = 2;
        static final int TRANSACTION_sdkServiceStartAdv = 3;
        static final int TRANSACTION_sdkServiceState = 4;
        static final int TRANSACTION_sdkServiceCheckPermission = 5;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface return it
            // to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static NOSMobileBinding asInterface(IBinder iBinder) {
            if(iBinder == null) {
                return null;
            } else {
                // 같은 프로세스면 로컬 구현을 그대로 사용
                IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                // Otherwise the binder belongs to another process, and each call is marshalled
                // through a Proxy.
                return (iInterface != null && iInterface instanceof NOSMobileBinding) ? (NOSMobileBinding)iInterface :
                        new NOSMobileBinding.Stub.Proxy(iBinder);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(transactionCode) {
                // Answers the framework's descriptor query with DESCRIPTOR instead of invoking a
                // method.
                case INTERFACE_TRANSACTION:     // 1598968902;
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sdkServiceStart: {     //1
                    // enforceInterface reads the token first and throws SecurityException if it
                    // does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Strings are read in the order the Proxy writes them: serviceID, then
                    // spareParam.
                    String serviceID = data.readString();
                    String spareParam = data.readString();
                    sdkServiceStart(serviceID, spareParam);
                    // The no-exception marker comes first; the Proxy's readException consumes it
                    // before any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sdkServiceStop: {      // 2
                    data.enforceInterface(DESCRIPTOR);
                    String serviceID = data.readString();
                    String spareParam = data.readString();
                    this.sdkServiceStop(serviceID, spareParam);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sdkServiceStartAdv: {  // 3
                    data.enforceInterface(DESCRIPTOR);
                    String serviceID = data.readString();
                    String spareParam = data.readString();
                    // fromFlag follows the two strings, matching the Proxy's write order.
                    int fromFlag = data.readInt();
                    long result = this.sdkServiceStartAdv(serviceID, spareParam, fromFlag);
                    reply.writeNoException();
                    // The long result follows the marker, and the Proxy reads it with readLong.
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_sdkServiceState: {     // 4
                    data.enforceInterface(DESCRIPTOR);
                    String serviceID = data.readString();
                    String spareParam = data.readString();
                    boolean state = this.sdkServiceState(serviceID, spareParam);
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0, and the Proxy treats any non-zero value as
                    // true.
                    reply.writeInt(state?1:0);
                    return true;
                }
                case TRANSACTION_sdkServiceCheckPermission: {   // 5
                    data.enforceInterface(DESCRIPTOR);
                    String serviceID = data.readString();
                    String spareParam = data.readString();
                    boolean permitted = this.sdkServiceCheckPermission(serviceID, spareParam);
                    reply.writeNoException();
                    reply.writeInt(permitted?1:0);
                    return true;
                }
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(transactionCode, data, reply, flags);
            }
        }

        /**
         * Returns the Proxy's static fallback, which stays null until something assigns
         * sDefaultImpl.
         */
        public static NOSMobileBinding getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements NOSMobileBinding {
            /**
             * Fallback implementation that each Proxy method delegates to when transact returns
             * false.
             */
            public static NOSMobileBinding sDefaultImpl;
            /**
             * Binder of the other process. asBinder returns it, so the Proxy can be passed on as
             * the remote object.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public boolean sdkServiceCheckPermission(String serviceID, String spareParam) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, whether the method
                // returns normally, returns through the fallback or throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res = false;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serviceID);
                    data.writeString(spareParam);
                    // Flag 0 makes a two-way call that blocks until the receiver has written its
                    // reply.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_sdkServiceCheckPermission, data, reply, 0);
                    // A false status means the receiver did not handle the code. With a fallback
                    // set, the call is delegated and the reply is not read.
                    if(!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().sdkServiceCheckPermission(serviceID, spareParam);
                    }
                    // readException rethrows an exception written by the receiver, or otherwise
                    // consumes the no-exception marker.
                    reply.readException();
                    res = (reply.readInt()) != 0;

                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public void sdkServiceStart(String serviceID, String spareParam) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serviceID);
                    data.writeString(spareParam);
                    boolean _status = this.mRemote.transact(TRANSACTION_sdkServiceStart, data, reply, 0);
                    if(!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().sdkServiceStart(serviceID, spareParam);
                        return;
                    }

                    // The reply to start holds only the exception marker, since the call returns
                    // nothing.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void sdkServiceStop(String serviceID, String spareParam) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serviceID);
                    data.writeString(spareParam);
                    boolean _status = this.mRemote.transact(TRANSACTION_sdkServiceStop, data, reply, 0);
                    if(!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().sdkServiceStop(serviceID, spareParam);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long sdkServiceStartAdv(String serviceID, String spareParam, int fromFlag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long res = 0;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serviceID);
                    data.writeString(spareParam);
                    // fromFlag is written after the strings, the order in which onTransact reads
                    // them.
                    data.writeInt(fromFlag);
                    boolean _status = this.mRemote.transact(TRANSACTION_sdkServiceStartAdv, data, reply, 0);
                    if(!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().sdkServiceStartAdv(serviceID, spareParam, fromFlag);
                    }
                    reply.readException();
                    res = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean sdkServiceState(String serviceID, String spareParam) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res = false;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(serviceID);
                    data.writeString(spareParam);
                    boolean _status = this.mRemote.transact(TRANSACTION_sdkServiceState, data, reply, 0);
                    if(!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().sdkServiceState(serviceID, spareParam);
                    }
                    reply.readException();
                    // Uses the same int-to-boolean reading as the permission check.
                    res = (reply.readInt()) != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }
        }
    }

}
