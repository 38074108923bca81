/*
 * A manual run rather than a check: it asserts nothing and only prints whichever callback the SDK
 * calls. The clip path, key and secret come from system properties, which default to empty
 * strings.
 */
package com.mitaria.jetstreamsdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the SDK for one clip, as an app calls it, with Robolectric as Android:
 * mvn -B test -Dtest=JetStreamExample -Dsurefire.failIfNoSpecifiedTests=false -Dvideo=… -Dkey=… -Dsecret=…
 */
@RunWith(RobolectricTestRunner.class)
public class JetStreamExample {

	@Test
	public void run() throws Exception {
		AndroidHost.start();
		JSONObject config = new JSONObject().put("key", System.getProperty("key", ""))
				.put("secret", System.getProperty("secret", ""));
		new JetStream(RuntimeEnvironment.getApplication(), System.getProperty("video", ""), config,
				(status, txnId, contentId, path) -> System.out.println(
						"onSuccess: " + status + ", " + txnId + ", " + contentId + ", " + path),
				(message, statusId, path) -> System.out.println(
						"onFailure: " + message + ", " + statusId + ", " + path));
		// Without this step the AsyncTask results and the started service would never run, and
		// neither callback would print.
		AndroidHost.finish();
	}
}
