package com.melvinix.securecore.interfaces;

/**
 * MAC object, as returned by ISessionKey.SKF_MacInit.
 */
public interface IMac {
}
