package com.gs.ftt.enums;

/**
 * Tipo de alteracion de un objeto entre dos versiones del modelo.
 */
public enum AlterOption {
    /**
     * Only two kinds exist, so switches over this enum need just ADD and DROP.
     */
    ADD,
    DROP
}
