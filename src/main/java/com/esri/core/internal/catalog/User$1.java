package com.esri.core.internal.catalog;

/**
 * Has no members or behaviour.
 */
class User$1 {}
