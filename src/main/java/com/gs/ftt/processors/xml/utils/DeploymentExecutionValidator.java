/*
 * Checks a list of deployment executions and collects every problem as a ValidationError instead
 * of stopping at the first. A per-entry pass checks the file extension, deploymentOrder and action
 * of each element. A whole-list pass then finds duplicated orders and file names and rejects
 * mixing new with update. Entry errors carry the 1-based position of the element, while list-wide
 * errors use 0, and an empty result means the list passed.
 */
package com.gs.ftt.processors.xml.utils;

import com.gs.ftt.dto.mongo.DeploymentExecutionDto;
import com.gs.ftt.dto.mongo.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DeploymentExecutionValidator {

    /**
     * Extensions match case-insensitively, so Plan.XML counts as XML, and the name must end with
     * the extension.
     */
    private static final Pattern XML_PATTERN = Pattern.compile("(?i).*\\.xml$");
    private static final Pattern JSON_PATTERN = Pattern.compile("(?i).*\\.json$");

    /**
     * Values are stored lowercase and actions are lowercased before lookup, so loadData and
     * runCommand are accepted.
     */
    private static final Set<String> ALLOWED_ACTIONS = Set.of("new", "update", "loaddata" , "runcommand");

    public List<ValidationError> validate(List<DeploymentExecutionDto> dtos) {
        List<ValidationError> errors = new ArrayList<>();

        // Validación de lista vacía
        if (dtos == null || dtos.isEmpty()) {
            errors.add(new ValidationError(0, "La lista de objetos está vacía o es nula."));
            return errors;
        }

        validateIndividualAttributes(dtos, errors);
        validateListRules(dtos, errors);

        return errors;
    }

    private void validateIndividualAttributes(List<DeploymentExecutionDto> dtos, List<ValidationError> errors) {
        for (int i = 0; i < dtos.size(); i++) {
            DeploymentExecutionDto dto = dtos.get(i);
            int line = i + 1;

            if (dto.getFileName() != null && !dto.getFileName().isBlank()) {
                boolean isXml = XML_PATTERN.matcher(dto.getFileName()).matches();
                boolean isJson = JSON_PATTERN.matcher(dto.getFileName()).matches();

                if (!isXml && !isJson) {
                    errors.add(new ValidationError(line, "El archivo debe ser de tipo XML o JSON."));
                }

                // New and update require XML, loadData requires JSON, and runCommand accepts
                // either. An unknown action still gets the extension check above and is reported
                // again further down.
                if (dto.getAction() != null) {
                    if ((dto.getAction().equalsIgnoreCase("new") || dto.getAction().equalsIgnoreCase("update")) && !isXml) {
                        errors.add(new ValidationError(line, "Para action 'new' o 'update' solo se permite XML."));
                    }
                    if (dto.getAction().equalsIgnoreCase("loadData") && !isJson) {
                        errors.add(new ValidationError(line, "Para action 'loadData' solo se permite JSON."));
                    }
                }
            } else {
                errors.add(new ValidationError(line, "El atributo 'fileName' no puede ser nulo o vacío."));
            }

            // Both null and zero are rejected, while negative orders pass this check.
            if (dto.getDeploymentOrder() == null || dto.getDeploymentOrder() == 0) {
                errors.add(new ValidationError(line, "El atributo 'deploymentOrder' no puede ser nulo ni cero."));
            }

            String action = dto.getAction();
            if (action == null || action.isBlank()) {
                errors.add(new ValidationError(line, "El atributo 'action' no puede ser nulo o vacío."));
            } else {
                String lowerAction = action.toLowerCase();
                if (!ALLOWED_ACTIONS.contains(lowerAction)) {
                    errors.add(new ValidationError(line, "El action solo puede ser: new, update,loadData, runCommand."));
                }
            }
        }
    }

    private void validateListRules(List<DeploymentExecutionDto> dtos, List<ValidationError> errors) {
        Map<Integer, List<Integer>> deploymentOrderMap = new HashMap<>();
        Map<String, List<Integer>> fileNameMap = new HashMap<>();
        Set<String> actions = new HashSet<>();

        for (int i = 0; i < dtos.size(); i++) {
            DeploymentExecutionDto dto = dtos.get(i);
            int line = i + 1;

            // Null orders and file names are left out of the grouping because the entry pass has
            // already reported them.
            if (dto.getDeploymentOrder() != null) {
                deploymentOrderMap.computeIfAbsent(dto.getDeploymentOrder(), k -> new ArrayList<>()).add(line);
            }
            if (dto.getFileName() != null) {
                // File names are grouped exactly as written, so a.xml and A.xml count as different
                // files.
                fileNameMap.computeIfAbsent(dto.getFileName(), k -> new ArrayList<>()).add(line);
            }
            if (dto.getAction() != null) {
                actions.add(dto.getAction().toLowerCase());
            }
        }

        // Validar deploymentOrder duplicado
        deploymentOrderMap.forEach((order, lines) -> {
            if (lines.size() > 1) {
                errors.add(new ValidationError(lines.get(0), "El deploymentOrder '" + order + "' está duplicado en líneas: " + lines));
            }
        });

        // Validar fileName duplicado
        fileNameMap.forEach((file, lines) -> {
            if (lines.size() > 1) {
                errors.add(new ValidationError(lines.get(0), "El fileName '" + file + "' está duplicado en líneas: " + lines));
            }
        });

        // Validar que no mezcle new y update
        Set<String> mainActions = actions.stream()
                .filter(a -> a.equals("new") || a.equals("update"))
                .collect(Collectors.toSet());
        // Actions were lowercased when collected, so the filtered set has two members only when
        // both new and update appear, in any letter case.
        if (mainActions.size() > 1) {
            errors.add(new ValidationError(0, "No se permite mezclar acciones 'new' y 'update' en la lista."));
        }
    }
}
