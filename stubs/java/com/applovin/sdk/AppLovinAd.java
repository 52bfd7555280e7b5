// Stand-in for the AppLovin SDK's AppLovinAd (no registry serves the SDK): the members the project calls.
package com.applovin.sdk;

public interface AppLovinAd {
}
