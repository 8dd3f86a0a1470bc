// Stand-in for Facebook's login and dialog screens: started for result, answered by the host (a test or the example).
package com.facebook;

import android.app.Activity;

/**
 * The request is in the extras: "action" is "login" (with "permissions"), "share" (with "link",
 * "title", "picUrl", "message") or "game_request" (with "message", "to", "action_type",
 * "object_id"). The answer is RESULT_OK (optional extras: "permissions" granted, "to" recipients),
 * RESULT_CANCELED, or an "error" extra.
 */
public class FacebookActivity extends Activity {
}
