/*
 * Describes one POST as a route, headers and a JSON body, which a RequestExecutor reads when it
 * sends it.
 */
package com.jalvizo.reqests.base;

import java.util.Map;

import org.json.JSONObject;

/**
 * One POST: where it goes, its headers and its JSON body. Run by a RequestExecutor.
 */
public interface Request {

    String getRoute();

    Map<String, String> postHeaders();

    JSONObject postData();
}
