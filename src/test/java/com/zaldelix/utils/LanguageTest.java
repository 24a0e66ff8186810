/*
 * Tests Language. getAsString(int) maps an engine index to a language code: 3 gives "fr", 10 gives
 * "br" and the unknown 11 gives "en". getAsString() follows getAppLocale, which is shadowed here
 * to return "ko". getSystemLocale reports the default Locale's language but turns Portuguese into
 * "br". Both tests change the JVM default locale, so restoreLocale puts back the one saved before
 * the test ran.
 */
package com.zaldelix.utils;

import static org.junit.Assert.assertEquals;

import com.zaldelix.ctr.CtrApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LanguageTest.ShadowLanguage.class)
public class LanguageTest {
	@Implements(Language.class)
	public static class ShadowLanguage {
		@Implementation
		protected static String getAppLocale() {
			return "ko";
		}
	}

	/**
	 * Captured when JUnit creates the test instance, which it does anew for each test method,
	 * before the test changes the default.
	 */
	private final Locale before = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(before);
	}

	@Test
	public void languagesByIndexTheEnginesAndTheSystemsWithPortugueseAsBr() {
		Robolectric.buildActivity(CtrApp.class).setup();
		assertEquals("fr", Language.getAsString(3));
		assertEquals("br", Language.getAsString(10));
		assertEquals("ko", Language.getAsString());
		// Portugal's Portuguese also yields "br", not only Brazil's.
		Locale.setDefault(new Locale("pt", "PT"));
		assertEquals("br", Language.getSystemLocale());
	}

	@Test
	public void anUnknownIndexIsEnglishAndOtherSystemLanguagesStay() {
		assertEquals("en", Language.getAsString(11));
		Locale.setDefault(Locale.GERMANY);
		assertEquals("de", Language.getSystemLocale());
	}
}
