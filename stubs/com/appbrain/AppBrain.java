// Stand-in for the AppBrain ad SDK, which no registry here serves: it only lets the wallpaper start.
// It shows no ads and reaches no server.
package com.appbrain;

import android.content.Context;

public class AppBrain {

	public static void initApp(Context context) {
	}
}
