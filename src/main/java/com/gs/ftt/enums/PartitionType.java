package com.gs.ftt.enums;

/**
 * Tipos de particionado.
 */
public enum PartitionType {
    RANGE,
    LIST,
    /**
     * One constant names the combined range-then-list scheme; there is no list-range counterpart.
     */
    COMPOSITE_RANGE_LIST
}
