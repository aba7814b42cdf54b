/*
 * Chooses whether a remote track plays while streaming or after download.
 */
package com.midanor.ce;

/** How the player gets a remote track: played as it streams, or played once downloaded. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
