package com.esri.core.tasks.geodatabase;

/**
 * Empty class with no fields or methods.
 */
class SyncGeodatabaseParameters$1
{
}
