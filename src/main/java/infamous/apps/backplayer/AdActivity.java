/*
 * Empty activity that adds no behaviour to the platform Activity.
 */
package infamous.apps.backplayer;

import android.app.Activity;

public class AdActivity extends Activity{
}
