/*
 * Holds only SINGLE_OFFER, so no other layout can be chosen.
 */
package com.torrobex.sdk;

/** Which layout the full-screen ad activity builds. */
public enum ActivityType {
    SINGLE_OFFER
}
