/*
 * Holds the origin and init id given at construction, plus the two meta-data ids loaded by
 * refresh. hasOwnSetUp returns true, so register counts this component as expected without marking
 * it initialized. Both id getters return null until refresh has run, or when the key is absent.
 */
package measurement;

import android.os.Bundle;

import base.CoreComponent;

/** The app's ids, read from its manifest meta-data in setUp(). */
public class AppInfo extends CoreComponent {
    public final String origin;
    public final long initId;
    public String lastId;
    private String gmpAppId;
    private String admobAppId;

    public AppInfo(WorkerComponent core, String origin, long initId) {
        super(core);
        this.origin = origin;
        this.initId = initId;
    }

    @Override
    protected boolean hasOwnSetUp() {
        return true;
    }

    public void setUp() {
        refresh();
    }

    public void refresh() {
        // readMetaData returns an empty bundle when there is no meta-data, so missing ids become
        // null rather than throwing.
        Bundle metaData = Config.readMetaData(((MeasurementCore) core).context);
        gmpAppId = metaData.getString("gmp_app_id");
        admobAppId = metaData.getString("admob_app_id");
    }

    public String packageName() {
        return ((MeasurementCore) core).context.getPackageName();
    }

    public String gmpAppId() {
        return gmpAppId;
    }

    public String admobAppId() {
        return admobAppId;
    }
}
