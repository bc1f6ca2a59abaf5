package com.talteto.bigfarmer.utils;

/**
 * 网络状态改变事件，由NetChangeReceiver发到EventBus
 */
public class NetEvent {

    private boolean isNet;

    public NetEvent(boolean isNet) {
        this.isNet = isNet;
    }

    public boolean isNet() {
        return isNet;
    }
}
