/*
 * Checks that the interstitial activity shows its placeholder when created and finishes on back
 * press. It also checks that a display event arriving after that dismissal leaves the content
 * unchanged.
 */
package com.applovin.adview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.applovin.impl.sdk.AppLovinAdImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLovinInterstitialActivityTest {

  @Test
  public void adIsRenderedUntilBackDismissesIt() {
    AppLovinInterstitialActivity activity =
        Robolectric.buildActivity(AppLovinInterstitialActivity.class).setup().get();
    assertNotNull(activity.g);
    ViewGroup content = activity.findViewById(android.R.id.content);
    TextView placeholder = (TextView) content.getChildAt(0);
    assertEquals("Ad", placeholder.getText().toString());

    activity.onBackPressed();
    assertTrue(activity.isFinishing());

    // A new listener on the already finished activity simulates a late display event. Field g
    // takes the later ad, but the content must still hold exactly the one original placeholder.
    AppLovinAdImpl later = new AppLovinAdImpl();
    new DisplayListener(activity).adDisplayed(later);
    assertSame(later, activity.g);
    assertEquals(1, content.getChildCount());
    assertSame(placeholder, content.getChildAt(0));
  }
}
