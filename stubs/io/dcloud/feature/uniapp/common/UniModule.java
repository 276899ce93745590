// Stand-in for the uni-app runtime (the host program): the base class of a native module, to
// which the host hands the page's instance.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniInstance mWXSDKInstance;
}
