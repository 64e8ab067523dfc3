/*
 * Receives the key-to-value map produced when a DNS refresh finishes.
 */
package com.landaza.generic.interfaces;

import java.util.Map;

public interface RefreshDnsCallback {

    void onRefreshFinished(Map<String, String> map);
}
