package com.google.android.gms.internal.measurement;

// Stand-in for the host's feature switch for triggers (outside code, not served): on.
public final class zzpn {
    public static boolean zza() {
        return true;
    }
}
