package com.esri.core.tasks.query;

/**
 * One statistic a query computes over a field, under an output field name:
 * {"statisticType":"sum","onStatisticField":..,"outStatisticFieldName":..}.
 */
public class OutStatistics {

}
