/*
 * Declares an empty class whose private constructor prevents any instance.
 */
package dev.mark.share;

public final class R$raw {
    private R$raw() {
    }
}
