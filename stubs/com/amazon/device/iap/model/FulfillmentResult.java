package com.amazon.device.iap.model;

/**
 * Stand-in for Amazon IAP's fulfilment result (not served here).
 */
public enum FulfillmentResult { FULFILLED }
