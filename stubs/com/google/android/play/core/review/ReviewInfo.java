/*
 * Stand-in for the Play Core ReviewInfo (no store here): the token of one review flow.
 */
package com.google.android.play.core.review;

public final class ReviewInfo {
}
