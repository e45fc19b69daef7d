/*
 * Checks how ResourceManager answers a drawable name it cannot find: the plain getter gives null,
 * and the checked getter throws Resources.NotFoundException whose message names it.
 */
package com.syvorio.android.content.res;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
	@Test
	public void aMissingNameIsNullOrNamedInTheError() {
		ResourceManager.init(RuntimeEnvironment.getApplication());
		assertNull(ResourceManager.getDrawable("no_such_drawable"));
		try {
			ResourceManager.getDrawableChecked("no_such_drawable");
			// Reached only if getDrawableChecked returns normally, which fails the test.
			throw new AssertionError("no error");
		} catch (Resources.NotFoundException e) {
			assertTrue(e.getMessage().contains("no_such_drawable"));
		}
	}
}
