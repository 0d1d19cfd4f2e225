package com.gs.ftt.processors.xml.utils;

import com.gs.ftt.dto.mongo.DeploymentExecutionDto;
import com.gs.ftt.dto.mongo.ValidationError;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Reglas de la lista de ejecucion de despliegue que SYNC_DB valida antes de correrla.
 */
class DeploymentExecutionValidatorTest {

    private final DeploymentExecutionValidator validator = new DeploymentExecutionValidator();

    @Test
    void acceptsWellFormedListAndRejectsEmptyOne() {
        // Orders 2, 1, 3 pass, so list order need not follow deploymentOrder; runCommand accepts a
        // .json file.
        assertThat(validator.validate(List.of(entry(2, "loadData", "CLIENTE.json"), entry(1, "new", "modelo.xml"),
                entry(3, "runCommand", "ajuste.json")))).isEmpty();

        assertThat(validator.validate(List.of())).extracting(ValidationError::getLine, ValidationError::getMessage)
                .containsExactly(tuple(0, "La lista de objetos está vacía o es nula."));
        // A null list gives the same single error as an empty one.
        assertThat(validator.validate(null)).hasSize(1);
    }

    @Test
    void reportsEachEntryByItsLine() {
        List<ValidationError> errors = validator.validate(List.of(
                entry(1, "new", "modelo.json"),
                entry(2, "loadData", "CLIENTE.xml"),
                entry(0, "runCommand", "ajuste.js"),
                entry(4, "delete", " "),
                entry(null, null, "datos.json")));

        assertThat(errors).extracting(ValidationError::getLine, ValidationError::getMessage).containsExactly(
                tuple(1, "Para action 'new' o 'update' solo se permite XML."),
                tuple(2, "Para action 'loadData' solo se permite JSON."),
                tuple(3, "El archivo debe ser de tipo XML o JSON."),
                tuple(3, "El atributo 'deploymentOrder' no puede ser nulo ni cero."),
                tuple(4, "El atributo 'fileName' no puede ser nulo o vacío."),
                tuple(4, "El action solo puede ser: new, update,loadData, runCommand."),
                tuple(5, "El atributo 'deploymentOrder' no puede ser nulo ni cero."),
                tuple(5, "El atributo 'action' no puede ser nulo o vacío."));
    }

    @Test
    void rejectsRepeatedOrderOrFileAndMixingNewWithUpdate() {
        List<ValidationError> errors = validator.validate(List.of(
                entry(1, "new", "modelo.xml"),
                entry(1, "update", "modelo_v2.xml"),
                entry(2, "runCommand", "modelo.xml")));

        assertThat(errors).extracting(ValidationError::getLine, ValidationError::getMessage).containsExactlyInAnyOrder(
                tuple(1, "El deploymentOrder '1' está duplicado en líneas: [1, 2]"),
                tuple(1, "El fileName 'modelo.xml' está duplicado en líneas: [1, 3]"),
                tuple(0, "No se permite mezclar acciones 'new' y 'update' en la lista."));
    }

    private static DeploymentExecutionDto entry(Integer order, String action, String fileName) {
        return DeploymentExecutionDto.builder().deploymentOrder(order).action(action).fileName(fileName).build();
    }
}
