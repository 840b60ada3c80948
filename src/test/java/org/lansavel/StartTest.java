package org.lansavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.EditText;

import org.ixmera.gen_i.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.menu.activation.ActivationCodeActivity;
import org.robolectric.RobolectricTestRunner;

/** The start of a new installation: the launcher's splash opens the activation code screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensActivationScreen() throws Exception {
		Activity opened = RunApp.launch();
		assertEquals(ActivationCodeActivity.class, opened.getClass());
		assertNotNull((EditText) opened.findViewById(R.id.code));
	}
}
