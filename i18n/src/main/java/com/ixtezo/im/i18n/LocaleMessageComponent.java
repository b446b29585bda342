/*
 * Hands the Spring-injected MessageSource to LocaleMessageUtils once at startup, so static code
 * there can resolve localized messages.
 */
package com.ixtezo.im.i18n;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * 國際化，啟動時把 MessageSource 交給 LocaleMessageUtils
 */
@Component
public class LocaleMessageComponent {

    @Autowired
    private MessageSource messageSource;

    /**
     * Runs after field injection, so messageSource is already set when passed on.
     */
    @PostConstruct
    public void initMessageSource(){
        LocaleMessageUtils.setMessageSource(this.messageSource);
    }
}
