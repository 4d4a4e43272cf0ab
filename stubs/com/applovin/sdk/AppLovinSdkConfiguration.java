package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK configuration handed to the initialisation listener (no member of
 * it is read).
 */
public class AppLovinSdkConfiguration {
}
