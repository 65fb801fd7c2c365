// Stand-in for the AppLovin ad SDK: an ad with no content; nothing is fetched.
package com.applovin.impl.sdk;

import com.applovin.sdk.AppLovinAd;

public class AppLovinAdImpl implements AppLovinAd {
}
