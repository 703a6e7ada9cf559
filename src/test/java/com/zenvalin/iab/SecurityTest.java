/*
 * Checks Security.verifyPurchase with the key pair and signer from BillingManagerTest: a signature
 * over the exact JSON verifies, and each altered or unusable input gives false rather than an
 * exception.
 */
package com.zenvalin.iab;

import static com.zenvalin.iab.BillingManagerTest.PUBLIC_KEY;
import static com.zenvalin.iab.BillingManagerTest.sign;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    static final String JSON = "{\"orderId\":\"o-1\",\"purchaseToken\":\"t1\"}";

    @Test
    public void acceptsSignatureOfTheJsonUnderTheKey() throws Exception {
        assertTrue(Security.verifyPurchase(JSON, sign(JSON), PUBLIC_KEY));
    }

    @Test
    public void rejectsEmptyUnreadableOrMismatchedInput() throws Exception {
        String signature = sign(JSON);
        // A well-formed key that did not sign, so this case fails on the key mismatch rather than
        // on parsing.
        String otherKey = Base64.getEncoder().encodeToString(BillingManagerTest.newKeys().getPublic().getEncoded());
        assertFalse(Security.verifyPurchase("", signature, PUBLIC_KEY));
        assertFalse(Security.verifyPurchase(JSON, "", PUBLIC_KEY));
        assertFalse(Security.verifyPurchase(JSON, signature, ""));
        assertFalse(Security.verifyPurchase(JSON.replace("t1", "t2"), signature, PUBLIC_KEY));
        assertFalse(Security.verifyPurchase(JSON, signature, otherKey));
        assertFalse(Security.verifyPurchase(JSON, signature, "bm90IGEga2V5"));
        // Not Base64 at all, so the signature text cannot even be decoded.
        assertFalse(Security.verifyPurchase(JSON, "%%not base64%%", PUBLIC_KEY));
    }
}
