/*
 * Checks that with no saved user the launcher screen SlashView goes straight to LoginView.
 */
package com.dordebex.JOBOXS;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

	@Test
	public void noSavedUserOpensLogin() throws Exception {
		SlashView slash = Robolectric.buildActivity(SlashView.class).setup().get();
		next(slash, LoginView.class);
	}
}
