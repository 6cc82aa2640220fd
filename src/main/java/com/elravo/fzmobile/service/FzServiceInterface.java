/*
 * Binder glue in the AIDL Stub pattern, with no remote methods. Stub registers itself under
 * DESCRIPTOR. asInterface returns that same object when the binder lives in this process, and
 * otherwise wraps the foreign binder in a proxy that only exposes asBinder.
 */
package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** The binder interface of FzService. */
public interface FzServiceInterface extends IInterface {

    abstract class Stub extends Binder implements FzServiceInterface {
        private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceInterface";

        public Stub() {
            // This registration is what lets queryLocalInterface find this object by DESCRIPTOR.
            attachInterface(this, DESCRIPTOR);
        }

        public static FzServiceInterface asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof FzServiceInterface) {
                return (FzServiceInterface) local;
            }
            return new FzServiceInterface() {
                public IBinder asBinder() {
                    return binder;
                }
            };
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
