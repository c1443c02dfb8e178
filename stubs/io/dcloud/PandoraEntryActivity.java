// Stand-in for the uni-app host's entry activity (io.dcloud.PandoraEntryActivity, not served here):
// a plain activity where webActivity forwards the page's answer ("acceptData" extra).
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
