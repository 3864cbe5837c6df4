package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.RemoteException;

// Stand-in for the host's result receiver interface (outside code, not served): the caller implements it.
public interface zzdo {
    void zza(Bundle result) throws RemoteException;
}
