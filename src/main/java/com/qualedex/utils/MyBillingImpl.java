package com.qualedex.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @class MyBillingImpl
 * @brief Billing implementation used for billing management.
 * This class contains all the methods used for billing
 */
public class MyBillingImpl implements PurchasesUpdatedListener, BillingClientStateListener {

    private String mSignatureBase64		= null;
    private String mDebugTag 			= "BLv5";
    private boolean mBillingConnected 	= false;
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Static and bound to the main looper, so posted reconnection attempts run on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    // Billing local variables
    private BillingClient mBillingClient;
    private UtilActivity mActivity;
    private BillingFlowParams billingFlowParams;
    private List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;

    /**
     * Maps each purchasable id to its ProductDetails. getProductDetails fills it, and
     * launchPurchaseFlow and checkProductInCache read it.
     */
    private static HashMap<String, ProductDetails> _inAppProductDetails = new HashMap<>();

    MyBillingImpl(UtilActivity activity, String signatureBase64) {
        mActivity = activity;
        mSignatureBase64 = signatureBase64;
        mBillingClient = BillingClient
                .newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        logDebug("Billing Library created.");

        // The connection starts at construction. Requests made before onBillingSetupFinished
        // reports OK are refused and start another connection.
        initialize();
    }

    private void initialize() {
        mBillingClient.startConnection(this);
        logDebug("Billing Library startConnection...");
    }

    /**
         * @details Implements the onPurchasesUpdated for BillingClient.
         * @param billingResult The billing result
         * @param purchases A list of purchases
         */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        logDebug("onPurchaseUpdate billingResult: " + billingResult.getResponseCode());

        // A response of OK with a null list falls through to the last branch and is reported as a
        // failed purchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // handle purchase
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 2, "");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The user already owns the item, handle it appropriately.
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 102, "");
        } else {
            // Handle any other error codes.
            logDebug("ERROR onPurchasesUpdated: Failed Purchase.");
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, billingResult.getDebugMessage());
        }
    }

    /**
     * @details Obtains the product details and cache them for future use.
     * @param productIds The product ids list
     */
    void getProductDetails(ArrayList<String> productIds) {
        // While disconnected, the request is answered with an error and is not queued. initialize
        // only starts a new connection, so the caller has to ask again later.
        if (!mBillingConnected) {
            logDebug("ERROR getProductDetails: BillingClient disconnected. Re-initialize.");

            ArrayList<String> _myProductDetailsErrorArray = new ArrayList<>();
            _myProductDetailsErrorArray.add("BillingClient disconnected. Re-initialize");
            UtilActivity.sendNativeResponseRequestDataOnOpenGLThread(2, 1, _myProductDetailsErrorArray.toArray());

            initialize();
            return;
        }

        // If there is no activity yet,
        // or in case no product is given, go out!
        if (mActivity == null || productIds.size() <= 0)
            return;

        // Query the product details
        logDebug("Querying Products details");
        List<QueryProductDetailsParams.Product> queryProductDetailsParams = new ArrayList<>();
        // All ids are queried with the single product type chosen by ConfigUtils.IS_SUBSCRIPTION.
        if (ConfigUtils.IS_SUBSCRIPTION) {
            for (int i = 0; i < productIds.size(); i++) {
                queryProductDetailsParams.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productIds.get(i))
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
            }
        } else {
            for (int i = 0; i < productIds.size(); i++) {
                queryProductDetailsParams.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productIds.get(i))
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProductDetailsParams)
                .build();

        // asynchronous call that return the products information detail to purchase (title, price..)
        mBillingClient.queryProductDetailsAsync(
                params,
                (billingResult, productDetailsList) -> {
                    // Process the result.
                    ArrayList<String> _myProductDetailsArray = new ArrayList<>();
                    // The cache is static and shared by all instances. It is cleared before the
                    // reply is checked, so an empty reply also drops the products cached by an
                    // earlier query, and later purchases fail with "productDetails null".
                    _inAppProductDetails.clear();

                    if (productDetailsList == null || productDetailsList.size() == 0) {
                        logDebug("ERROR getProductDetails: 0 DETAILS FOUND.");
                        _myProductDetailsArray.add("getProductDetails: 0 DETAILS FOUND.");
                        UtilActivity.sendNativeResponseRequestDataOnOpenGLThread(2, 1, _myProductDetailsArray.toArray());
                        return;
                    }
                    for (ProductDetails productDetail : productDetailsList) {
                        logDebug("ADDING ELEMENT " + productDetail.getProductId() + " TO MYARRAY.");
                        if (productDetail.getProductType().equals(BillingClient.ProductType.SUBS) && productDetail.getSubscriptionOfferDetails() != null) {
                            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetail.getSubscriptionOfferDetails();
                            Set<String> myTagsInEvidence = new HashSet<>();
                            List<ProductDetails.SubscriptionOfferDetails> offersInEvidence = new ArrayList<>();

                            for (ProductDetails.SubscriptionOfferDetails offer : offerDetails) {
                                List<String> tags = offer.getOfferTags();
                                logDebug("Tag del piano " + tags.get(0));
                                // Offers are grouped by their first tag, so every offer needs at
                                // least one tag. For each tag the first offer seen is kept, and a
                                // later offer with an offer id replaces a kept base plan (null
                                // offer id). Example: a base plan tagged "m" followed by offer
                                // "m-intro" tagged "m" keeps only "m-intro". Two base plans with
                                // the same first tag keep only the first.
                                if (myTagsInEvidence.contains(tags.get(0))) {
                                    if (offer.getOfferId() != null) {
                                        for (ProductDetails.SubscriptionOfferDetails offerInEvidence : offersInEvidence) {
                                            String evidenceTag = offerInEvidence.getOfferTags().get(0);
                                            if (evidenceTag.equals(tags.get(0)) && offerInEvidence.getOfferId() == null) {
                                                // The break right after the swap is required,
                                                // because going on with the for-each after changing
                                                // the list would throw
                                                // ConcurrentModificationException. The replacement
                                                // goes to the end of the list, so it is reported
                                                // after offers kept earlier.
                                                offersInEvidence.remove(offerInEvidence);
                                                offersInEvidence.add(offer);
                                                break; // Esci dal ciclo interno una volta effettuata la sostituzione
                                            }
                                        }
                                    }
                                } else {
                                    myTagsInEvidence.add(tags.get(0));
                                    offersInEvidence.add(offer);
                                }
                            }
                            for (ProductDetails.SubscriptionOfferDetails offer : offersInEvidence) {
                                ProductDetails.PricingPhases pricingPhases = offer.getPricingPhases();
                                // The last pricing phase is used. For an offer with an
                                // introductory phase, the reported price is the one that follows
                                // it, not the introductory one.
                                ProductDetails.PricingPhase pricingPhase = pricingPhases.getPricingPhaseList().get(pricingPhases.getPricingPhaseList().size() - 1);
                                String formattedPrice = pricingPhase.getFormattedPrice();
                                String offerId = "";
                                if (offer.getOfferId() != null) {
                                    offerId = offer.getOfferId();
                                } else {
                                    offerId = offer.getBasePlanId();
                                }
                                // For subscriptions the key is the offer id, or the base plan id
                                // when there is no offer id, and not the product id. Several keys
                                // can map to the same ProductDetails, and launchPurchaseFlow must
                                // be given one of these keys.
                                String sku = offerId;
                                String title = productDetail.getTitle();
                                String description = productDetail.getDescription();
                                // Each kept offer or product adds four consecutive entries: id,
                                // title, description, price. Example: two products give 8 entries.
                                _myProductDetailsArray.add(sku);
                                _myProductDetailsArray.add(title);
                                _myProductDetailsArray.add(description);
                                _myProductDetailsArray.add(formattedPrice);
                                // The title is cut at the first "(" only for the log line below,
                                // since the array already holds the full title. Example: "Gold
                                // (Game)" becomes "Gold ".
                                if (title.contains("(")) {
                                    int index = title.indexOf("(");
                                    title = title.substring(0, index);
                                }
                                _inAppProductDetails.put(sku, productDetail);
                                logDebug("Sku: " + sku + " - Title = " + title + " - Description = " + Html.fromHtml(description).toString() + " Price: " + formattedPrice);
                            }
                        } else {
                            // Get the product id for the available items
                            String sku = productDetail.getProductId();
                            String title = productDetail.getTitle();
                            String description = productDetail.getDescription();
                            String formattedPrice = productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            _myProductDetailsArray.add(sku);
                            _myProductDetailsArray.add(title);
                            _myProductDetailsArray.add(description);
                            _myProductDetailsArray.add(formattedPrice);
                            if (title.contains("(")) {
                                int index = title.indexOf("(");
                                title = title.substring(0, index);
                            }

                            _inAppProductDetails.put(sku, productDetail);
                            logDebug("Sku: " + sku + " - Title = " + title + " - Description = " + Html.fromHtml(description).toString());
                        }
                    }
                    logDebug("MYARRAY SIZE: " + _myProductDetailsArray.size());
                    UtilActivity.sendNativeResponseRequestDataOnOpenGLThread(2, 0, _myProductDetailsArray.toArray());
                });
    }

    /**
     * @details Method used to get all the purchased items
     */
    void queryPurchaseHistoryAsync() {
        if (!mBillingConnected) {
            logDebug("ERROR queryPurchaseHistoryAsync: BillingClient disconnected. Re-initialize.");
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(1, 1, "Billing client disconnected");
            initialize();
            return;
        }
        if (ConfigUtils.IS_SUBSCRIPTION) {
            mBillingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, purchaseHistoryRecordList) -> onQueryPurchaseHistoryAsync(billingResult, purchaseHistoryRecordList));
        } else {
            mBillingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, purchaseHistoryRecordList) ->  onQueryPurchaseHistoryAsync(billingResult, purchaseHistoryRecordList));
        }
    }

    private void onQueryPurchaseHistoryAsync(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        // Only a null list stops the restore, because the history response code is not checked.
        // The history itself is only logged.
        if (purchaseHistoryRecordList == null) {
            logDebug("ERROR onPurchaseHistoryResponse: Null List");
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(1, 1, "purchaseHistoryRecordList null");
            return;
        } else {
            logDebug("purchaseHistoryRecordList Size: " + purchaseHistoryRecordList.size());
            for(PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                logDebug("Purchase History: " + purchase.getProducts().get(0) + ", " + purchase.toString());
            }
        }

        // Now we check if I can actually restore them as active
        queryPurchasesAsync();
    }

    private void queryPurchasesAsync() {
        // querying a list of active purchases
        if (ConfigUtils.IS_SUBSCRIPTION) {
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, purchaseList) -> onQueryPurchasesResponse(billingResult, purchaseList));
        } else {
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, purchaseList) -> onQueryPurchasesResponse(billingResult, purchaseList));
        }
    }

    private void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            logDebug("Problem getting purchases: " + billingResult.getDebugMessage());
            // Call a native callback for an error
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(1, 1, "BillingResponseCode Error: " + billingResult.getResponseCode());
            return;
        }

        int activePurchased = 0;
        // Every returned purchase is counted and reported with 200, whatever its purchase state.
        for (Purchase purchase : purchaseList) {
            logDebug("Purchase: " + purchase.getOrderId() + ", State: " + purchase.getPurchaseState() + ", " + purchase.toString());
            activePurchased++;
            if (ConfigUtils.IS_SUBSCRIPTION) {
                UtilActivity.sendNativeResponseSubscriptionPurchaseOnOpenGLThread(1, 200, purchase.getProducts().get(0), purchase.getOriginalJson());
            } else {
                UtilActivity.sendNativeResponseBillingOnOpenGLThread(1, 200, purchase.getProducts().get(0));
            }
        }

        logDebug("queryPurchases item found: " + activePurchased);

        // With active purchases, signal the end of the restore when it's not a subscription;
        // without any, report a failed restore.
        if (activePurchased > 0) {
            // Only in-app restores send a closing reply after the items. A subscription restore
            // that found something sends none.
            if (!ConfigUtils.IS_SUBSCRIPTION) UtilActivity.sendNativeResponseBillingOnOpenGLThread(1, 0, "");
        } else {
            if (ConfigUtils.IS_SUBSCRIPTION) {
                UtilActivity.sendNativeResponseSubscriptionPurchaseOnOpenGLThread(1, 1, "", "");
            } else {
                UtilActivity.sendNativeResponseBillingOnOpenGLThread(1, 1, "Restore purchase failed");
            }
        }
    }

    /**
     * @details Method used to buy a product.
     * @param item_sku The product id
     */
    void launchPurchaseFlow(String item_sku) {
        // As in getProductDetails, a failure reply is sent and the purchase is not retried after
        // reconnection.
        if (!mBillingConnected) {
            logDebug("ERROR launchPurchaseFlow: BillingClient disconnected. Re-initialize.");
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, "Billing client disconnected");
            initialize();
            return;
        }
        // Look for the details of the product cached
        // that were obtained previously.
        // If you don't have it cached it is impossible to
        // make a purchase => this would be an error!
        ProductDetails prodDetailsToBuy = _inAppProductDetails.get(item_sku);
        // Only ids cached by the latest getProductDetails reply can be bought.
        if (prodDetailsToBuy == null) {
            logDebug("ERROR launchPurchaseFlow: Product not found");
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, "productDetails null for id: " + item_sku);
            return;
        }

        logDebug("Launching flow for offerId: " + item_sku + " and productId: " + prodDetailsToBuy.getProductId());

        String offerToken = "";

        if (prodDetailsToBuy.getProductType().equals(BillingClient.ProductType.SUBS) && prodDetailsToBuy.getSubscriptionOfferDetails() != null) {
            // Recupera tutti i piani di abbonamento associati a prodDetailsToBuy
            List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = prodDetailsToBuy.getSubscriptionOfferDetails();

            // Cerca un piano di abbonamento con offerId o basePlanId uguale a item_sku
            for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
                // When item_sku is a base plan id, the first entry in list order with that base
                // plan id is taken, whether or not it carries an offer id. If nothing matches,
                // offerToken keeps its initial value and is still set below for subscriptions.
                if (offerDetails.getOfferId() != null && offerDetails.getOfferId().equals(item_sku)) {
                    // Hai trovato l'offerToken corrispondente all'offerId
                    offerToken = offerDetails.getOfferToken();
                    logDebug("Found offer for id: " + item_sku + "with offerToken: " + offerToken + " with renewal period: " + offerDetails.getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod());
                    break;
                }
                if (offerDetails.getBasePlanId().equals(item_sku)) {
                    // Hai trovato l'offerToken corrispondente al basePlanId
                    offerToken = offerDetails.getOfferToken();
                    logDebug("Found basePlan for id: " + item_sku + " with offerToken: " + offerToken + " with renewal period: " + offerDetails.getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod());
                    break;
                }
            }

            // Ora hai l'offerToken corrispondente all'offerId (se trovato)
            // E' offerToken può essere utilizzato nelle tue operazioni successive.
        }

        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(prodDetailsToBuy);

        if (ConfigUtils.IS_SUBSCRIPTION) {
            // For subscriptions you have to set the offerToken
            productDetailsParamsBuilder.setOfferToken(offerToken);
        }

        // Kept in a field because checkIfActiveSubscription reads it after the asynchronous query
        // returns. A second launch before that callback replaces it.
        productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(productDetailsParamsBuilder.build());
        // Now we can start the purchase flow.

        if (ConfigUtils.IS_SUBSCRIPTION) {
            // If it is a subscription you have to check if you already have an active subscription
            // Now I need to check if I have an active subscription
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                    (billingResult, purchaseList) -> checkIfActiveSubscription(billingResult, purchaseList)
            );
            logDebug("Checking if we have an active subscription...");
        } else {
            // For the other products we can start the purchase flow immediately.
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            BillingResult launchResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            logDebug("Purchase responseCode: " + launchResult.getResponseCode());
        }
    }

    private void checkIfActiveSubscription(BillingResult billingResult, List<Purchase> purchaseList) {
        // A failed query is only logged, and the code below still uses purchaseList.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            logDebug("Problem getting purchases: " + billingResult.getDebugMessage());
        }

        // Let's see if I have found any active subscription
        // If I have found active subscriptions I will start the upgrade or downgrade flow
        for (Purchase purchase : purchaseList) {
            logDebug("Found subscription: " + purchase.getOrderId() + ", State: " + purchase.getPurchaseState() + ", " + purchase.toString());
            // Only an acknowledged non-consumable subscription is replaced
            if (mActivity.isNotConsumable(purchase.getProducts().get(0)) && purchase.isAcknowledged()) {
                // I found my subscription, I start the upgrade flow
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(purchase.getPurchaseToken())
                                        .setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE)
                                        .build())
                        .build();
                BillingResult launchResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                logDebug("Purchase responseCode: " + launchResult.getResponseCode());
            }
            // This return ends the method after the first purchase in the list, whatever the check
            // above decided. Only that purchase is examined, and if it is not an acknowledged
            // non-consumable no billing flow starts.
            return;
        }

        // No active subscription: this is the first purchase
        logDebug("Purchasing a new subscription...");
        // Reached only when the query returned no purchase at all.
        billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        BillingResult launchResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        logDebug("Purchase responseCode: " + launchResult.getResponseCode());
    }

    private void handlePurchase(Purchase purchase) {
        // The purchase I made was not 100% complete! The user was most likely prompted for a valid payment method, but the
        // mode is still pending
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // A pending purchase only gets this notice and is neither acknowledged nor consumed
            // here.
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 103, purchase.getProducts().get(0));
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The purchase is granted immediately, without any server-side verification:
            // non-consumables are acknowledged, consumables are consumed.
            if (mActivity.isNotConsumable(purchase.getProducts().get(0)) && !purchase.isAcknowledged())
                acknowledgePurchase(purchase);
            // The two checks are independent. A purchase that is already acknowledged, or for
            // which both checks are false, sends no reply from here.
            if (mActivity.isConsumable(purchase.getProducts().get(0)))
                consumePurchase(purchase);
        } else {
            logDebug("ERROR handlePurchase: Invalid Purchase State");
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, "handlePurchase in state: " + purchase.getPurchaseState() + " for bundle: " + purchase.getProducts().get(0));
        }
    }

    /**
     * @details Call this function to complete your purchase.
     * @param purchase The purchase
     */
    private void acknowledgePurchase(Purchase purchase) {
        // purchaseToken: the token returned by your app via onPurchaseUpdated or queryPurchases (pending purchases are transmitted exclusively via onPurchaseUpdated)
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // response: the callback tracked by onAcknowledgePurchaseResponse
        AcknowledgePurchaseResponseListener response = billingResult -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                logDebug("ERROR onAcknowledgePurchaseResponse: Invalid BillingResponseCode");
                if (ConfigUtils.IS_SUBSCRIPTION) {
                    UtilActivity.sendNativeResponseSubscriptionPurchaseOnOpenGLThread(0, 1, purchase.getProducts().get(0), billingResult.getDebugMessage());
                } else {
                    UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, "acknowledgePurchase, billingResponseCode: " + billingResult.getResponseCode() + " for bundle: " + purchase.getProducts().get(0));
                }
                return;
            }
            // Subscriptions pass the purchase JSON, while in-app products pass only the product
            // id.
            if (ConfigUtils.IS_SUBSCRIPTION) {
                UtilActivity.sendNativeResponseSubscriptionPurchaseOnOpenGLThread(0, 0, purchase.getProducts().get(0), purchase.getOriginalJson());
            } else {
                UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 0, purchase.getProducts().get(0));
            }
            logDebug("Acknowledge Purchase: " + purchase.getProducts().get(0));
        };
        // Call the Acknowledge method
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, response);
    }

    /**
     * @details Call this function to make the consumable product re-buyable by the user.
     * @param purchase The purchase
     */
    private void consumePurchase(Purchase purchase) {
        // purchaseToken: the token returned by your app via onPurchaseUpdated or queryPurchases (pending purchases are transmitted exclusively via onPurchaseUpdated)
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // response: the callback tracked by onConsumeResponse
        ConsumeResponseListener response = (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                logDebug("ERROR onConsumeResponse: Invalid BillingResponseCode");
                UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 1, "consumePurchase, billingResponseCode: " + billingResult.getResponseCode() + " for bundle: " + purchase.getProducts().get(0));
                return;
            }
            UtilActivity.sendNativeResponseBillingOnOpenGLThread(0, 0, purchase.getProducts().get(0));
            logDebug("Consume Purchase: " + purchase.getProducts().get(0));
        };
        // Call the Consume method
        mBillingClient.consumeAsync(consumeParams, response);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        logDebug("onBillingSetupFinished billingResult: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            // The BillingClient is ready
            mBillingConnected = true;
            logDebug("Billing Library connected.");
        } else {
            // Retry the connection with an exponential backoff
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Try to restart the connection on
        // the next request to GooglePlay
        // by calling the startConnection() method.
        mBillingConnected = false;
        logDebug("Billing Library disconnected.");
    }

    /**
     * @details Check if the product has been recovered.
     * @param item_sku The product sku
     * @return true if the product is already present in the cache
     */
    public boolean checkProductInCache(String item_sku) {
        // True only for ids from the latest getProductDetails reply. For subscriptions these are
        // offer or base plan ids.
        return (_inAppProductDetails.get(item_sku) != null);
    }

    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // The result arrives in onBillingSetupFinished, which either marks the client connected or
        // schedules the next, longer retry.
        handler.postDelayed(
                () -> mBillingClient.startConnection(MyBillingImpl.this),
                reconnectMilliseconds);
        // The delay doubles after each failed setup, up to 15 minutes: 1 s, 2 s, 4 s … 512 s, then
        // 900 s instead of 1024 s.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    private void logError(String msg) {
        Log.e(mDebugTag, "Billing Library error: " + msg);
    }

    private void logWarn(String msg) {
        Log.w(mDebugTag, "Billing Library warning: " + msg);
    }

    /**
     * The body is empty, so no logDebug call in this class produces output. Only logError and
     * logWarn write to Log.
     */
    private void logDebug(String msg) {
    }

    void verifyPurchase(Purchase purchase) {
        // insert here your logic to verify purchase on your server
    }
}
