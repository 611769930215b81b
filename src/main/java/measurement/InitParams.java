/*
 * Bundles the context, custom app id, init data and origin passed to a MeasurementCore
 * constructor; UploadController passes null for the last three.
 */
package measurement;

import android.content.Context;

import com.google.android.gms.internal.measurement.zzdh;

public class InitParams {
    public final Context context;
    public final String customAppId;
    public final zzdh initData;
    public final String origin;

    public InitParams(Context context, String customAppId, zzdh initData, String origin) {
        this.context = context;
        this.customAppId = customAppId;
        this.initData = initData;
        this.origin = origin;
    }
}
