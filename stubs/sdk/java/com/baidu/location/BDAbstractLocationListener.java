// Stand-in for the Baidu Location SDK (BDAbstractLocationListener), written for this project:
// LocationClient calls onReceiveLocation on the main thread.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
