/*
 * Passes ad display callbacks on to an interstitial activity. A shown ad is cast to the impl type
 * and stored in the activity's field g, then rendered unless the activity's flag i is set. A
 * hidden ad goes to the activity's dismiss method.
 */
package com.applovin.adview;

import com.applovin.impl.sdk.AppLovinAdImpl;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

class DisplayListener implements AppLovinAdDisplayListener {
  final AppLovinInterstitialActivity activity;

  DisplayListener(AppLovinInterstitialActivity activity) {
    this.activity = activity;
  }

  @Override
  public void adDisplayed(AppLovinAd ad) {
    activity.g = (AppLovinAdImpl) ad;

    if (!activity.i) activity.renderAd(ad);
  }

  @Override
  public void adHidden(AppLovinAd ad) {
    activity.dismiss(ad);
  }
}
