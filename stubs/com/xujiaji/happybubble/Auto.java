// Stand-in for the HappyBubble library (com.xujiaji.happybubble): a small working replacement written from this app's calls.
package com.xujiaji.happybubble;

/** Where a bubble may go relative to the view it points at. */
public enum Auto {
    /** Below the view, or above it when there is more room above. */
    AROUND
}
