/*
 * Declares an empty package-private final class with no fields or methods.
 */
package com.mividex.esqrscanner;

final class PlaceholderHolder {
}
