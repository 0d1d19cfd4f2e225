package com.gs.ftt.utils.tools;

import org.springframework.stereotype.Component;

/**
 * Componente reservado para la gestion de las HU procesadas; por ahora no tiene operaciones.
 */
@Component
public class ProcessedHUManager {
}
