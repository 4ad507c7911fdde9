/*
 * Interface with a byte-returning preCommand step and a postCommand step.
 */
package com.quavevia.maxstone.core;

public interface BtTrigger {
    byte[] preCommand();
    void postCommand();
}
