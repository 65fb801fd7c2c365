// Stand-in for the AppLovin ad SDK: an ad as the display listener sees it.
package com.applovin.sdk;

public interface AppLovinAd {
}
