/*
 * Stand-in for Facebook's HTTP method (a social service, not rebuilt).
 */
package com.facebook;

public enum HttpMethod { GET, POST, DELETE }
