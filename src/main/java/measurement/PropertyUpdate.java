/*
 * Carries one named property value together with the app id it belongs to.
 */
package measurement;

import java.util.Map;

public class PropertyUpdate {
    public final String appId;
    public final Map.Entry<String, Object> property;

    public PropertyUpdate(String appId, Map.Entry<String, Object> property) {
        this.appId = appId;
        this.property = property;
    }
}
