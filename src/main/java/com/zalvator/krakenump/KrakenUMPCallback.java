package com.zalvator.krakenump;

/**
 * Receives the results of KrakenUMP's jobs. The game implements it; Unity hands a proxy in.
 */
public interface KrakenUMPCallback {
    void OnReady(boolean formWillShow);

    void OnWaitingForUser();

    void OnSuccess(String message, boolean userWasAsked, String json);

    void OnError(int code, String message);
}
