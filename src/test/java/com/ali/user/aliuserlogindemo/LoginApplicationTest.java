package com.ali.user.aliuserlogindemo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginApplicationTest {

	@Test
	public void manifestApplicationIsLoginApplicationAndSetsContext() {
		Object app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof LoginApplication);
		assertSame(app, LoginApplication.context);
	}

	@Test
	public void stateSetOnADetachedInstanceIsSeenByAnother() {
		new LoginApplication().setGlobalvariablesCompareStr("marker-1");
		new LoginApplication().setPackageNameA("com.example.target");
		LoginApplication app = (LoginApplication) RuntimeEnvironment.getApplication();
		assertTrue("marker-1".equals(new LoginApplication().getGlobalvariablesCompareStr()));
		assertTrue("com.example.target".equals(app.getPackageNameA()));
	}
}
