// Stand-in for the uni-app runtime (the host program): the JS callback the host hands a module
// method. invoke answers once; invokeAndKeepAlive keeps the callback for further answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
