package com.gs.ftt.processors.xml.constants;

import java.util.Map;

/**
 * Constantes para armar documentos BSON.
 */
public final class BsonConstants {

    /**
     * Orden de un campo de indice en BSON a partir del orden del modelo.
     */
    public static final Map<String, Integer> SORT_ORDER_MAP = Map.of("ASC", 1, "DESC", -1);

    /**
     * Only constants live here; the private constructor blocks instances, and SORT_ORDER_MAP is
     * immutable because it comes from Map.of.
     */
    private BsonConstants() {
    }
}
