package com.torrobex.sdk;

/** The hook for a multi-offer splash's events. */
public interface I2WAdEventDelegate {
}
