package com.gs.ftt.service;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

/**
 * Interface que define el contrato para manejar acciones.
 * Cada implementación de esta interfaz es responsable de ejecutar una acción específica.
 */
public interface IActionHandler {

    /**
     * Método principal para ejecutar la acción específica.
     */
    void exec() throws IOException, JAXBException;
}
