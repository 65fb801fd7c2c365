// Stand-in for the AppLovin ad SDK: a full-screen ad that shows a plain placeholder. It opens with a
// new ad displayed and hides it when the user presses back, both through DisplayListener.
package com.applovin.adview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.impl.sdk.AppLovinAdImpl;
import com.applovin.sdk.AppLovinAd;

public class AppLovinInterstitialActivity extends Activity {
  AppLovinAdImpl g;
  boolean i;
  private final DisplayListener listener = new DisplayListener(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    listener.adDisplayed(new AppLovinAdImpl());
  }

  @Override
  public void onBackPressed() {
    listener.adHidden(g);
  }

  public void renderAd(AppLovinAd ad) {
    TextView placeholder = new TextView(this);
    placeholder.setText("Ad");
    placeholder.setGravity(Gravity.CENTER);
    placeholder.setTextColor(Color.WHITE);
    placeholder.setBackgroundColor(Color.DKGRAY);
    setContentView(placeholder);
  }

  // The ad is gone: a later display event must not render it.
  public void dismiss(AppLovinAd ad) {
    i = true;
    finish();
  }
}
