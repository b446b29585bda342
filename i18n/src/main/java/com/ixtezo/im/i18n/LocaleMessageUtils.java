package com.ixtezo.im.i18n;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Static access to the application's MessageSource, which LocaleMessageComponent hands over at
 * start-up.
 */
public class LocaleMessageUtils {

    private static MessageSource messageSource;

    public static void setMessageSource(MessageSource messageSource) {
        LocaleMessageUtils.messageSource = messageSource;
    }

    /**
     * Resolves the code in the current locale.
     */
    public static String getMessage(String code, Object... args) {
        return messageSource.getMessage(code, args, LocaleContextHolder.getLocale());
    }
}
