/*
 * A single shared instance, so every registration passes the same delegate object.
 */
package com.my.hustlecastle;

import ru.mail.mrgservice.MRGServiceDelegate;

/**
 * Singleton delegate handed to MRGService.service in HustleCastleActivity.onCreate.
 */
public class LoadDelegate implements MRGServiceDelegate {
    public static final LoadDelegate instance = new LoadDelegate();
}
