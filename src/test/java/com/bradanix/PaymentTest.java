/*
 * Starts Google Play purchases as the game does, through Unity.U3dToSdk command 3, and checks the
 * toast, the pay gate requests the StandInServer records and the channel hook logged under the tag
 * "SDK GameCaffSDK". A product must be known both to IabHelper's catalogue and to the gate's
 * table, and the tests vary which side knows it. IabHelper here takes no payment unless
 * approveNextPurchase was called, so an unpaid purchase is the default case.
 */
package com.bradanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradanix.billing.IabHelper;
import com.bradanix.billing.SkuDetails;
import com.bradanix.xdsdk.ThirdParty;
import com.zenmerel.boan.pub.Unity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The Google Play payment as the game starts it with U3dToSdk code 3. */
public class PaymentTest extends SdkTestBase {

    @Before
    public void initSdk() {
        Unity.Init("");
        waitForInit();
        // Toasts and logs are cleared so toast() and payHook() see only this test's payment.
        ShadowToast.reset();
        ShadowLog.clear();
    }

    private void product(String pid) {
        // The store shows "$1.99" as price, while the gate keeps "1.99" and "USD"; the success
        // test tells the two apart by these forms.
        IabHelper.addProduct(new SkuDetails(pid, "$1.99", "Gems " + pid));
        server.addProduct(pid, "1.99", "USD");
    }

    private void pay(String pid) {
        // "success" only means the command was taken; the payment's outcome comes later as a toast
        // and a channel hook.
        assertEquals("success", Unity.U3dToSdk("{\"cmd\":3,\"data\":{\"productId\":\"" + pid
                + "\",\"serverId\":\"s1\",\"mark\":\"m1\",\"level\":3}}"));
    }

    /** The channel hook that ended the payment (waits for it). */
    private static String payHook() {
        // Logs were cleared in initSdk, so the first "callPay" line is this test's.
        waitFor(() -> ShadowLog.getLogsForTag("SDK GameCaffSDK").stream().anyMatch(l -> l.msg.startsWith("callPay")));
        return ShadowLog.getLogsForTag("SDK GameCaffSDK").stream().filter(l -> l.msg.startsWith("callPay"))
                .findFirst().get().msg;
    }

    @Test
    public void unpaidPurchaseGetsAnOrderThenShowsFailureAndClosesThePayment() {
        product("pay_unpaid");
        pay("pay_unpaid");
        // IabHelper answers response 3 for an unpaid purchase, and the toast the test expects
        // carries [02].
        assertEquals("[02]in-app billing failed.", toast());
        // The order is taken from the gate even though the store purchase then fails.
        Map<String, String> order = server.last("/gate.php?opt=getorder");
        assertEquals("pay_unpaid", order.get("pid"));
        assertEquals("s1", order.get("svrid"));
        assertEquals("m1", order.get("mark"));
        String hook = payHook();
        assertTrue(hook, hook.startsWith("callPayClose"));
    }

    @Test
    public void approvedPurchaseIsVerifiedByTheGateAndReportedToTheGame() throws Exception {
        product("pay_ok");
        // Applies to the next launchPurchaseFlow only; IabHelper clears the flag on every call.
        IabHelper.approveNextPurchase();
        pay("pay_ok");
        String hook = payHook();
        assertTrue(hook, hook.startsWith("callPaySuccess"));
        assertTrue(hook, hook.contains("\"productId\":\"pay_ok\"") && hook.contains("\"price\":\"$1.99\"")
                && hook.contains("\"title\":\"Gems pay_ok\""));

        Map<String, String> submit = server.last("/gate.php?opt=submit");
        String orderId = submit.get("orderid");
        // The StandInServer builds order ids as "SO" plus the time and a counter.
        assertTrue(orderId, orderId.startsWith("SO"));
        // The receipt is JSON whose INAPP_PURCHASE_DATA is the purchase's JSON held as a string.
        JSONObject receipt = new JSONObject(new JSONObject(submit.get("receipt")).getString("INAPP_PURCHASE_DATA"));
        // The order id went to the store as the developer payload, so getorder came before the
        // store purchase.
        assertEquals(orderId, receipt.getString("developerPayload"));
        assertEquals(receipt.getString("purchaseToken"), submit.get("tid"));
        // The event carries the price and currency of the gate's submit reply, not the store's
        // "$1.99".
        assertTrue(ThirdParty.events.toString(), ThirdParty.events.contains("paymentSuccess pay_ok 1.99 " + orderId + " USD"));
        // The purchase was consumed after the gate accepted it; "(response: 0)" is IabResult's
        // toString for a consume that succeeded.
        assertTrue(ShadowLog.getLogsForTag("SDK").stream().anyMatch(l -> l.msg.startsWith("Consumption finished")
                && l.msg.contains("(response: 0)")));
    }

    @Test
    public void gateErrorShowsItsMessageAndClosesThePayment() {
        product("pay_gate_closed");
        // Taken by the next getorder or submit; here getorder fails, so the store purchase is
        // never reached.
        server.failNextPay(7, "Gate closed");
        pay("pay_gate_closed");
        assertEquals("Gate closed", toast());
        String hook = payHook();
        assertTrue(hook, hook.startsWith("callPayClose"));
        // The StandInServer records a request's params before it answers, so the failed getorder
        // is still recorded.
        assertNotNull(server.last("/gate.php?opt=getorder"));
    }

    @Test
    public void productUnknownToTheStoreEndsInCode10() {
        // Known to the gate but missing from IabHelper's catalogue.
        server.addProduct("pay_not_in_store", "1.99", "USD");
        pay("pay_not_in_store");
        assertEquals("[10]in-app billing failed.", toast());
        String hook = payHook();
        assertTrue(hook, hook.startsWith("callPayClose"));
    }
}
