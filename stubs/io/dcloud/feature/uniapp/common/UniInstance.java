// Stand-in for the uni-app runtime (the host program): the page instance that the host hands a
// module, giving the page's Activity as its context.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniInstance {
    private final Context context;

    public UniInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
