package com.google.android.gms.internal.measurement;

// Stand-in for the host's initialization parameters (outside code, not served): zze the origin, zzg a consent text.
public class zzdw {
    public final String zze;
    public final String zzg;

    public zzdw(String zze, String zzg) {
        this.zze = zze;
        this.zzg = zzg;
    }
}
