/*
 * Defines the binder interface between ClipboardObserverController and ClipboardObserver: three
 * commands with no arguments or results. ClipboardObserverStub is the service side and answers
 * calls arriving through onTransact. asInterface hands clients the stub itself in the same
 * process, or otherwise a ClipboardObserverProxy that marshals each call into a Parcel
 * transaction. Both sides must agree on DESCRIPTOR and the three transaction codes.
 */
package com.mx.garralia.clipboard;

import android.os.IBinder;
import android.os.RemoteException;

public interface IClipboardObserverAidl extends android.os.IInterface {

    public abstract class ClipboardObserverStub extends android.os.Binder implements IClipboardObserverAidl {
        /**
         * The proxy writes this as the interface token and onTransact checks it with
         * enforceInterface, so both sides must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.mx.garralia.clipboard.IClipboardObserverAidl";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION, so startMonitor is FIRST_CALL_TRANSACTION +
         * 0. Stub and proxy share these constants, and renumbering them changes the wire protocol.
         */
        static final int TRANSACTION_startMonitor = (IBinder.FIRST_CALL_TRANSACTION + 0),
                TRANSACTION_stopMonitor = (IBinder.FIRST_CALL_TRANSACTION + 1),
                TRANSACTION_stopService = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public ClipboardObserverStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // same-process callers skip marshalling.
            this.attachInterface((android.os.IInterface) this, DESCRIPTOR);
        }

        public static IClipboardObserverAidl asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A non-null local interface means the binder lives in this process, so calls go
            // straight to the stub.
            if (((iin != null) && (iin instanceof IClipboardObserverAidl))) {
                return ((IClipboardObserverAidl) iin);
            }
            return new ClipboardObserverProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case TRANSACTION_startMonitor:
                    data.enforceInterface(DESCRIPTOR);
                    this.startMonitor();
                    // writeNoException pairs with readException in the proxy, which rethrows any
                    // exception recorded in the reply.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopMonitor:
                    data.enforceInterface(DESCRIPTOR);
                    this.stopMonitor();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopService:
                    data.enforceInterface(DESCRIPTOR);
                    this.stopService();
                    reply.writeNoException();
                    return true;
                // Answers the system's interface query, which expects the descriptor in the reply.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class ClipboardObserverProxy implements IClipboardObserverAidl {
            private android.os.IBinder remote;

            ClipboardObserverProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void startMonitor() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes a synchronous call: transact blocks until the service has run
                    // startMonitor and replied.
                    remote.transact(TRANSACTION_startMonitor, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopMonitor() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stopMonitor, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopService() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stopService, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }

    void startMonitor() throws RemoteException;
    void stopMonitor() throws RemoteException;
    void stopService() throws RemoteException;
}
