/*
 * Binder IPC contract with one call, isRunning, which reports whether the proxy service is
 * running. A service subclasses Stub and returns it as its binder. A client passes the IBinder it
 * receives to Stub.asInterface, which gives back the local object when both sides share a process
 * and otherwise wraps the binder in Proxy. Proxy sends transaction TRANSACTION_isRunning with the
 * interface token. Stub.onTransact checks that token, calls isRunning and writes back a
 * no-exception marker plus 1 or 0.
 */
package com.ixdaro.s5_plugin.core.aidl;

/**
 * 代理服务接口
 */
public interface ProxyAIDLService extends android.os.IInterface {

    /**
     * Both sides must use the same string: Proxy writes it as the interface token, onTransact
     * enforces it and asInterface looks it up.
     */
    public static final java.lang.String DESCRIPTOR = "com.ixdaro.s5_plugin.core.aidl.ProxyAIDLService";

    /**
     * Default implementation for ProxyAIDLService.
     */
    public static class Default implements ProxyAIDLService {
        @Override
        public boolean isRunning() throws android.os.RemoteException {
            return false;
        }

        @Override
        public android.os.IBinder asBinder() {
            // Default is backed by no binder, so a caller asking for one gets null.
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements com.ixdaro.s5_plugin.core.aidl.ProxyAIDLService {

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ProxyAIDLService interface,
         * generating a proxy if needed.
         */
        public static ProxyAIDLService asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same-process case calls go straight to the implementation, with no Parcel
            // marshalling.
            if (((iin != null) && (iin instanceof ProxyAIDLService))) {
                return (ProxyAIDLService) iin;
            }
            return new ProxyAIDLService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only user-defined codes carry the interface token, so system codes such as
            // INTERFACE_TRANSACTION pass unchecked; a mismatched token makes enforceInterface
            // throw.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_isRunning: {
                    boolean _result = this.isRunning();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false; Proxy.isRunning
                    // reads any nonzero value as true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ProxyAIDLService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isRunning() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isRunning, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply, before the
                    // result is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Proxy and onTransact must agree on this code.
         */
        static final int TRANSACTION_isRunning = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * 判断代理服务是否运行中
     *
     * @throws android.os.RemoteException
     */
    public boolean isRunning() throws android.os.RemoteException;
}
