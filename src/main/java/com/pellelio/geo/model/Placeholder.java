/*
 * Declares an empty final class with no fields or methods.
 */
package com.pellelio.geo.model;

public final class Placeholder {
}
