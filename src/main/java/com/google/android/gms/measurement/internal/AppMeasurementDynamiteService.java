/*
 * Lazily creates one AppMeasurementImpl from the context, the init params and the timestamp, and
 * keeps it in a public field.
 */
package com.google.android.gms.measurement.internal;

import android.content.Context;

import com.google.android.gms.internal.measurement.zzdw;

import measurement.AppMeasurementImpl;
import measurement.ClientConfig;

// The class the host calls to start measurement.
public class AppMeasurementDynamiteService {
    public AppMeasurementImpl measurement;

    public void initialize(Context context, zzdw params, long timestamp) {
        // Only the first call builds the instance. Later calls keep it and ignore their arguments,
        // even when given a different context or params.
        if (measurement == null) {
            measurement = new AppMeasurementImpl(context, new ClientConfig(timestamp, params));
        }
    }
}
