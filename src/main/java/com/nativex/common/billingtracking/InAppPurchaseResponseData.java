package com.nativex.common.billingtracking;

/**
 * Reply to InAppPurchase/Put; nothing of it is read.
 */
public class InAppPurchaseResponseData
{
}
