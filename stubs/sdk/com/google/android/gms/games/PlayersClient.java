/*
 * Stand-in for Play Games' players client (a game service, not rebuilt): nothing is called on it.
 */
package com.google.android.gms.games;

public class PlayersClient {
}
