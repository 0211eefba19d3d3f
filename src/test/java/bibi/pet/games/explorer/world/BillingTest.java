/*
 * Robolectric tests of NativeUtilsBilling against a Play Billing client replaced by Mockito mocks.
 * launchWithStore mocks the static BillingClient.newBuilder and makes every async query answer at
 * once through its listener, using the current products and activePurchases fields. It then
 * launches MainActivity, captures the purchase listener and completes the connection, so tests can
 * feed purchase updates by hand. Each test compares the answers sent to the native side, as
 * NativeAnswers.read returns them, with the expected calls in the order they were made. One test
 * skips launchWithStore and shows the answers when no connected client exists.
 */
package bibi.pet.games.explorer.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.qualedex.utils.ConfigUtils;
import com.qualedex.utils.NativeUtilsBilling;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The result every mocked call answers with; its debug message is built by result as "code"
     * plus the response code.
     */
    private static final BillingResult OK = result(BillingClient.BillingResponseCode.OK);

    // The store that a test stands in for: Mockito mocks of the billing library, answering at once.
    private final BillingClient client = mock(BillingClient.class);
    /**
     * Opened by launchWithStore and closed after each test, so the static mock never outlives a
     * test; it stays null in tests that don't use the store.
     */
    private MockedStatic<BillingClient> clientFactory;
    private PurchasesUpdatedListener purchases;
    /**
     * The answers read these fields each time a query runs, so a test may change them after
     * launch, before the call it checks.
     */
    private List<ProductDetails> products = List.of();
    private List<Purchase> activePurchases = List.of();

    @After
    public void closeStore() {
        // The null check covers the test that launches without the store.
        if (clientFactory != null) clientFactory.close();
    }

    /** Launches MainActivity on the store that the test stands in for. */
    private void launchWithStore() {
        // RETURNS_SELF makes every builder setter return the builder itself, so the chained setup
        // calls reach build, which gives the mocked client.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(client);
        clientFactory = mockStatic(BillingClient.class);
        clientFactory.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        when(client.launchBillingFlow(any(), any())).thenReturn(OK);
        // Each doAnswer calls the listener passed as the second argument before returning, so the
        // code under test gets its answer synchronously, inside the call.
        doAnswer(call -> {
            call.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(OK, products);
            return null;
        }).when(client).queryProductDetailsAsync(any(), any());
        doAnswer(call -> {
            // The purchase history always answers with an empty list.
            call.<PurchaseHistoryResponseListener>getArgument(1).onPurchaseHistoryResponse(OK, List.of());
            return null;
        }).when(client).queryPurchaseHistoryAsync(any(QueryPurchaseHistoryParams.class), any());
        doAnswer(call -> {
            call.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(OK, activePurchases);
            return null;
        }).when(client).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        doAnswer(call -> {
            call.<AcknowledgePurchaseResponseListener>getArgument(1).onAcknowledgePurchaseResponse(OK);
            return null;
        }).when(client).acknowledgePurchase(any(), any());
        doAnswer(call -> {
            call.<ConsumeResponseListener>getArgument(1).onConsumeResponse(OK, "");
            return null;
        }).when(client).consumeAsync(any(), any());

        // The activity is launched only after all stubbing, so the client it builds is the stubbed
        // mock.
        Robolectric.setupActivity(MainActivity.class);

        // The purchases listener handed to the builder is kept so tests can play store updates
        // into it.
        ArgumentCaptor<PurchasesUpdatedListener> listener = ArgumentCaptor.forClass(PurchasesUpdatedListener.class);
        verify(builder).setListener(listener.capture());
        purchases = listener.getValue();
        ArgumentCaptor<BillingClientStateListener> connection = ArgumentCaptor.forClass(BillingClientStateListener.class);
        verify(client).startConnection(connection.capture());
        // Reports a successful connection to the listener the code registered, as the store would
        // once it is connected.
        connection.getValue().onBillingSetupFinished(OK);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("code " + responseCode).build();
    }

    private static ProductDetails product(String id, String type, ProductDetails.SubscriptionOfferDetails... offers) {
        // RETURNS_MOCKS makes unstubbed getters return mocks instead of null.
        ProductDetails product = mock(ProductDetails.class, RETURNS_MOCKS);
        when(product.getProductId()).thenReturn(id);
        when(product.getProductType()).thenReturn(type);
        when(product.getTitle()).thenReturn(id + " title");
        when(product.getDescription()).thenReturn(id + " description");
        ProductDetails.OneTimePurchaseOfferDetails price = mock(ProductDetails.OneTimePurchaseOfferDetails.class, RETURNS_MOCKS);
        when(price.getFormattedPrice()).thenReturn("€0.99");
        // An inapp product has one-time offer details and no subscription offers; a subs product
        // has the reverse, with the offers given.
        when(product.getOneTimePurchaseOfferDetails()).thenReturn(type.equals("inapp") ? price : null);
        when(product.getSubscriptionOfferDetails()).thenReturn(type.equals("subs") ? List.of(offers) : null);
        return product;
    }

    /** A subscription offer; offerId null: the base plan itself. */
    private static ProductDetails.SubscriptionOfferDetails offer(String tag, String basePlanId, String offerId, String... prices) {
        ProductDetails.SubscriptionOfferDetails offer = mock(ProductDetails.SubscriptionOfferDetails.class);
        when(offer.getOfferTags()).thenReturn(List.of(tag));
        when(offer.getBasePlanId()).thenReturn(basePlanId);
        when(offer.getOfferId()).thenReturn(offerId);
        // The token joins base plan and offer id, so each offer's token differs, e.g. "offer token
        // month/month-trial"; a null offer id becomes the text null.
        when(offer.getOfferToken()).thenReturn("offer token " + basePlanId + "/" + offerId);
        List<ProductDetails.PricingPhase> phases = new ArrayList<>();
        // Each price becomes one pricing phase, in the order given, so a trial offer lists its
        // trial price first.
        for (String price : prices) {
            ProductDetails.PricingPhase phase = mock(ProductDetails.PricingPhase.class);
            when(phase.getFormattedPrice()).thenReturn(price);
            phases.add(phase);
        }
        ProductDetails.PricingPhases pricingPhases = mock(ProductDetails.PricingPhases.class);
        when(pricingPhases.getPricingPhaseList()).thenReturn(phases);
        when(offer.getPricingPhases()).thenReturn(pricingPhases);
        return offer;
    }

    /** purchaseState 0: purchased, 4: pending. */
    private static Purchase purchase(String productId, int purchaseState, boolean acknowledged) throws JSONException {
        // The purchase is built from JSON with an empty signature; its token is "token " plus the
        // product id, which the verifications below match on.
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token " + productId
                + "\",\"purchaseState\":" + purchaseState + ",\"acknowledged\":" + acknowledged + "}", "");
    }

    /**
     * Each tag has a base plan and one offer with an offer id. The expected answers keep only the
     * offer with an id for each tag, with its last phase's price, e.g. year-promo gives €29.99 and
     * not its first €19.99.
     */
    private static ProductDetails premium() {
        return product("premium", "subs",
                offer("month", "month", null, "€4.99"),
                offer("year", "year", "year-promo", "€19.99", "€29.99"),
                offer("month", "month", "month-trial", "€0.00", "€4.99"),
                offer("year", "year", null, "€29.99"));
    }

    @Test
    public void withoutStoreProductDataAndPurchaseFail() {
        // No store is mocked here and the connection is never reported, so both calls below answer
        // with failure code 1.
        Robolectric.setupActivity(MainActivity.class);

        NativeUtilsBilling.requestDataForProducts(new ArrayList<>(List.of("premium")));
        NativeUtilsBilling.purchaseProduct("premium");

        // Code 2 marks product data and code 0 a purchase; result 1 is the failure for both, with
        // a message as the data.
        assertEquals(List.of("nativeResponseRequestData(2, 1, [BillingClient disconnected. Re-initialize])",
                "nativeResponseBilling(0, 1, Billing client disconnected)"), NativeAnswers.read());
    }

    @Test
    public void subscriptionOffersAreAnsweredOnePerTagAndCached() {
        launchWithStore();
        // products is set after launch; the stubbed query reads it when the request runs.
        products = List.of(premium());

        NativeUtilsBilling.requestDataForProducts(new ArrayList<>(List.of("premium")));

        // Each kept offer answers four fields: its offer id in place of the product id, the title,
        // the description and the last phase's price, e.g. month-trial with phases €0.00 then
        // €4.99 gives €4.99.
        assertEquals(List.of("nativeResponseRequestData(2, 0, [year-promo, premium title, premium description, €29.99, "
                + "month-trial, premium title, premium description, €4.99])"), NativeAnswers.read());
        // The cache is keyed by offer id, so both kept offers are found while the base plan id and
        // the product id are not.
        assertTrue(NativeUtilsBilling.checkProductInCache("month-trial"));
        assertTrue(NativeUtilsBilling.checkProductInCache("year-promo"));
        assertFalse(NativeUtilsBilling.checkProductInCache("month"));
        assertFalse(NativeUtilsBilling.checkProductInCache("premium"));
    }

    @Test
    public void inAppProductDataAndPurchasesAreAnswered() throws JSONException {
        launchWithStore();
        // Set after launch so that the in-app path is taken for the calls below; the flag is
        // static and shared by every test.
        ConfigUtils.IS_SUBSCRIPTION = false;
        products = List.of(product("coins", "inapp"), product("sword", "inapp"));
        NativeUtilsBilling.requestDataForProducts(new ArrayList<>(List.of("coins", "sword")));
        // These lists make coins consumed and sword acknowledged when they are bought below.
        NativeUtilsBilling.setConsumableInAppList(new ArrayList<>(List.of("coins")));
        NativeUtilsBilling.setNotConsumableInAppList(new ArrayList<>(List.of("sword")));

        NativeUtilsBilling.purchaseProduct("coins");
        verify(client).launchBillingFlow(any(), any());
        // Each update plays one store answer into the captured listener; the expected list below
        // pairs with them in order.
        purchases.onPurchasesUpdated(OK, List.of(purchase("coins", 0, false)));
        purchases.onPurchasesUpdated(OK, List.of(purchase("sword", 0, false)));
        purchases.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        purchases.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        // A pending purchase (state 4) answers 103 with its id; since consumeAsync is verified
        // only once, for the first coins, it is not consumed.
        purchases.onPurchasesUpdated(OK, List.of(purchase("coins", 4, false)));
        purchases.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        // No details were returned for gems, so the purchase answers failure with that message.
        NativeUtilsBilling.purchaseProduct("gems");

        verify(client).consumeAsync(argThat(consumed -> consumed.getPurchaseToken().equals("token coins")), any());
        verify(client).acknowledgePurchase(argThat(acknowledged -> acknowledged.getPurchaseToken().equals("token sword")), any());
        // The answers come in order: the product data, the consumed coins, the acknowledged sword,
        // the cancel as 2, already owned as 102, pending as 103, the store error as 1 with its
        // debug message, then the missing details.
        assertEquals(List.of("nativeResponseRequestData(2, 0, [coins, coins title, coins description, €0.99, "
                        + "sword, sword title, sword description, €0.99])",
                "nativeResponseBilling(0, 0, coins)",
                "nativeResponseBilling(0, 0, sword)",
                "nativeResponseBilling(0, 2, )",
                "nativeResponseBilling(0, 102, )",
                "nativeResponseBilling(0, 103, coins)",
                "nativeResponseBilling(0, 1, code 6)",
                "nativeResponseBilling(0, 1, productDetails null for id: gems)"), NativeAnswers.read());
    }

    @Test
    public void subscriptionIsAcknowledgedWithItsJsonAndReplacesTheActiveOne() throws JSONException {
        launchWithStore();
        products = List.of(premium());
        NativeUtilsBilling.requestDataForProducts(new ArrayList<>(List.of("premium")));
        NativeUtilsBilling.setNotConsumableInAppList(new ArrayList<>(List.of("premium")));

        // The subscription is bought by offer id, as the request above cached it.
        NativeUtilsBilling.purchaseProduct("month-trial");
        Purchase bought = purchase("premium", 0, false);
        // The purchase arrives unacknowledged, so the subscription path is expected to acknowledge
        // it by its token.
        purchases.onPurchasesUpdated(OK, List.of(bought));

        verify(client).acknowledgePurchase(argThat(acknowledged -> acknowledged.getPurchaseToken().equals("token premium")), any());
        // The second answer, after the product data, carries the product id and the purchase's raw
        // JSON.
        assertEquals("nativeResponseSubscriptionPurchase(0, 0, premium, " + bought.getOriginalJson() + ")",
                NativeAnswers.read().get(1));

        // An acknowledged premium purchase is now active, so buying another offer is expected to
        // replace it.
        activePurchases = List.of(purchase("premium", 0, true));
        // A spy on the real builder records which old token the code sets.
        BillingFlowParams.SubscriptionUpdateParams.Builder replacement =
                spy(BillingFlowParams.SubscriptionUpdateParams.newBuilder());
        // CALLS_REAL_METHODS keeps the class's other static methods real while newBuilder returns
        // the spy; the try closes the static mock right after the purchase.
        try (MockedStatic<BillingFlowParams.SubscriptionUpdateParams> replacements =
                     mockStatic(BillingFlowParams.SubscriptionUpdateParams.class, CALLS_REAL_METHODS)) {
            replacements.when(BillingFlowParams.SubscriptionUpdateParams::newBuilder).thenReturn(replacement);
            NativeUtilsBilling.purchaseProduct("year-promo");
        }
        // The active purchase's token is passed as the one to replace.
        verify(replacement).setOldPurchaseToken("token premium");
        // Two billing flows in all: the first purchase and the replacement.
        verify(client, times(2)).launchBillingFlow(any(), any());
    }

    @Test
    public void restoreAnswersEachActivePurchaseThenTheEnd() throws JSONException {
        launchWithStore();
        Purchase premium = purchase("premium", 0, true);
        activePurchases = List.of(premium);
        // This restore answers as a subscription, with the purchase JSON; the flag is then cleared
        // so the next restore takes the in-app path.
        NativeUtilsBilling.startRestorePurchases();
        ConfigUtils.IS_SUBSCRIPTION = false;
        activePurchases = List.of(purchase("coins", 0, true), purchase("sword", 0, true));
        NativeUtilsBilling.startRestorePurchases();
        activePurchases = List.of();
        // With no active purchases, this restore is expected to answer failure.
        NativeUtilsBilling.startRestorePurchases();

        // Code 1 marks restore answers: 200 for each restored purchase, then 0 with empty data to
        // end the in-app restore, and 1 for the empty restore; the subscription restore has no
        // ending answer here.
        assertEquals(List.of("nativeResponseSubscriptionPurchase(1, 200, premium, " + premium.getOriginalJson() + ")",
                "nativeResponseBilling(1, 200, coins)",
                "nativeResponseBilling(1, 200, sword)",
                "nativeResponseBilling(1, 0, )",
                "nativeResponseBilling(1, 1, Restore purchase failed)"), NativeAnswers.read());
    }
}
