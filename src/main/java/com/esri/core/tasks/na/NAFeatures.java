package com.esri.core.tasks.na;

/**
 * Input features of a network analysis (stops, barriers).
 */
public abstract class NAFeatures {
}
