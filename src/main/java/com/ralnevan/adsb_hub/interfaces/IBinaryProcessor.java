/*
 * Contract for consuming a byte-buffer slice tagged with type and extra text.
 */
package com.ralnevan.adsb_hub.interfaces;

public interface IBinaryProcessor {
    boolean Process(byte[] buffer, int offset, int length, String type, String additionalInfo);
}
