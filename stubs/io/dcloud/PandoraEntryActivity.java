// Stand-in for the host app's entry activity (the app runtime, not served here): a plain activity to open.
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
