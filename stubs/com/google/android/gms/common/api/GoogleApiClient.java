package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API client, which no registry here serves: a plain handle
 * that connects to nothing.
 */
public class GoogleApiClient
{
}
