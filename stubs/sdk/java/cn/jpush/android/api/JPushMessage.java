// Stand-in for the JPush Android client SDK (JPushMessage), written for this project: only the
// members the app uses. It carries the result of a tag or alias operation.
package cn.jpush.android.api;

import java.util.Set;

public class JPushMessage {

    private final int errorCode;
    private final Set<String> tags;

    public JPushMessage(int errorCode, Set<String> tags) {
        this.errorCode = errorCode;
        this.tags = tags;
    }

    // 0 on success
    public int getErrorCode() {
        return errorCode;
    }

    // The tags the device holds after the operation; null for alias operations.
    public Set<String> getTags() {
        return tags;
    }
}
