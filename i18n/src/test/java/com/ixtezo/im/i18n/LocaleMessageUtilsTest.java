/*
 * Starts a Spring context that scans com.ixtezo.im.i18n and supplies a StaticMessageSource. It
 * checks that LocaleMessageUtils resolves codes in whatever locale LocaleContextHolder holds, and
 * passes Spring's exception through for an unknown code.
 */
package com.ixtezo.im.i18n;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticMessageSource;

/**
 * A Spring application with a MessageSource starts LocaleMessageComponent, and messages
 * resolve through LocaleMessageUtils in the current locale.
 */
public class LocaleMessageUtilsTest {

	/**
	 * The package scan is what hands the messageSource bean to LocaleMessageUtils. Without it,
	 * getMessage would call a null source.
	 */
	@Configuration
	@ComponentScan("com.ixtezo.im.i18n")
	static class Application {
		@Bean
		MessageSource messageSource() {
			StaticMessageSource messages = new StaticMessageSource();
			// Registering under the default locale makes the first assertion pass with no locale
			// set, since LocaleContextHolder falls back to Locale.getDefault().
			messages.addMessage("hello", Locale.getDefault(), "Hello {0}");
			messages.addMessage("hello", Locale.CHINA, "你好 {0}");
			return messages;
		}
	}

	/**
	 * The locale is held per thread, so resetting it keeps Locale.CHINA from leaking into the next
	 * test.
	 */
	@After
	public void resetLocale() {
		LocaleContextHolder.resetLocaleContext();
	}

	@Test
	public void messagesResolveInTheCurrentLocale() {
		// Closing the context at the end of the block shuts the application down after each test.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Application.class)) {
			assertEquals("Hello Ann", LocaleMessageUtils.getMessage("hello", "Ann"));
			LocaleContextHolder.setLocale(Locale.CHINA);
			assertEquals("你好 Ann", LocaleMessageUtils.getMessage("hello", "Ann"));
		}
	}

	/**
	 * StaticMessageSource has no default text for an unknown code, so it throws, and getMessage
	 * lets the exception through unchanged.
	 */
	@Test(expected = NoSuchMessageException.class)
	public void unknownCodeGetsSpringsOwnAnswer() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Application.class)) {
			LocaleMessageUtils.getMessage("no.such.code");
		}
	}
}
