package com.melvinix.securecore.interfaces;

/**
 * Key agreement object, as returned by ILocalContainer.SKF_GenerateAgreementDataWithECC.
 */
public interface ILocalAgreement {
}
