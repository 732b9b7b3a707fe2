/*
 * Feeds ServerValidation small JSON objects and strings and checks what comes back: the purchase
 * state chosen for each value, the response code for each number, and the results of the three
 * server-response parsers. The helper order builds a complete transaction in which only
 * purchaseState changes. Invalid or null answers give either null or a non-validated object,
 * depending on the parser.
 */
package com.bramelin.reader.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Purchase states and validation answers as ServerValidation reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerValidationTest {
    final ServerValidation validation = new ServerValidation();

    @Test
    public void purchaseStatesByValue() throws Exception {
        // The values 0, 1 and 2 map to PURCHASED, CANCELED and REFUNDED in that order.
        assertEquals(Consts.PurchaseState.PURCHASED, order(0).purchaseState);
        assertEquals(Consts.PurchaseState.CANCELED, order(1).purchaseState);
        assertEquals(Consts.PurchaseState.REFUNDED, order(2).purchaseState);
        // An unknown state never counts as purchased.
        assertEquals(Consts.PurchaseState.CANCELED, order(7).purchaseState);
        assertEquals(Consts.PurchaseState.CANCELED, order(-1).purchaseState);
        assertEquals(Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE, Consts.ResponseCode.valueOf(4));
        // The number 42 matches no known code and falls back to RESULT_ERROR.
        assertEquals(Consts.ResponseCode.RESULT_ERROR, Consts.ResponseCode.valueOf(42));

        // A required field missing: no purchase at all.
        JSONObject noExpiry = new JSONObject().put("purchaseState", 0).put("productId", "p").put("purchaseTime", 1L);
        // Without expirationTime the parser returns null rather than a partly filled purchase.
        assertNull(validation.getServerPurchaseInfoForTransaction(noExpiry));
    }

    @Test
    public void onlyValidAnswersValidate() {
        // The value " TRUE ", with surrounding spaces and in upper case, is still read as a valid
        // request.
        ArrayList<ServerValidation.ServerPurchaseInfo> orders = validation.parseServerResponse(
                "{\"isRequestValid\":\" TRUE \",\"orders\":[{\"purchaseState\":0,\"productId\":\"p\",\"purchaseTime\":1,\"expirationTime\":2}]}");
        assertEquals("p", orders.get(0).productId);
        // An invalid request gives null, not an empty list.
        assertNull(validation.parseServerResponse("{\"isRequestValid\":\"false\",\"orders\":[]}"));

        ServerValidation.ServerValidationResponse ok = validation.parseServerResponseAboutSignatureValidation("{\"Status\":0,\"ProductId\":\"p\"}");
        assertTrue(ok.isValidated());
        assertEquals(Arrays.asList("p"), ok.getValidatedNotificationIds());
        // Any Status other than 0 is not validated.
        assertFalse(validation.parseServerResponseAboutSignatureValidation("{\"Status\":1,\"ProductId\":\"p\"}").isValidated());
        // A null answer still yields an object, which reports not validated.
        assertFalse(validation.parseServerResponseAboutSignatureValidation(null).isValidated());

        assertEquals(Arrays.asList("a", "b"),
                validation.parseServerResponseAboutIssueAccessFromServer("[\"a\",\"b\"]").getValidatedProducts());
        // Here a null answer gives null itself.
        assertNull(validation.parseServerResponseAboutIssueAccessFromServer(null));
    }

    /**
     * All four fields are present, so only the state decides the result.
     */
    ServerValidation.ServerPurchaseInfo order(int state) throws Exception {
        return validation.getServerPurchaseInfoForTransaction(new JSONObject().put("purchaseState", state)
                .put("productId", "p").put("purchaseTime", 1L).put("expirationTime", 2L));
    }
}
