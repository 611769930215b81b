/*
 * Wraps an Android Context and answers whether the running app is an instant app by asking that
 * context's package manager.
 */
package pkginfo;

import android.content.Context;

public class PackageInfoSource {
    private final Context context;

    private PackageInfoSource(Context context) {
        this.context = context;
    }

    public static PackageInfoSource forContext(Context context) {
        return new PackageInfoSource(context);
    }

    public boolean isInstantApp() {
        return context.getPackageManager().isInstantApp();
    }
}
