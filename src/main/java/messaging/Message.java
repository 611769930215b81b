/*
 * Pairs a message code with its Bundle of data.
 */
package messaging;

import android.os.Bundle;

public class Message {
    public final int what;
    public final Bundle data;

    public Message(int what, Bundle data) {
        this.what = what;
        this.data = data;
    }
}
