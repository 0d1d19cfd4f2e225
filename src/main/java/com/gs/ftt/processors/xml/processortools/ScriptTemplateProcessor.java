package com.gs.ftt.processors.xml.processortools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dto.ScriptTemplateDto;
import com.gs.ftt.dto.mongo.CreateRoleDto;
import com.gs.ftt.dto.mongo.CreateUserDto;
import com.gs.ftt.dto.mongo.GrantPrivilegesDto;
import com.gs.ftt.dto.mongo.GrantRolesDto;
import com.gs.ftt.dto.mongo.ObjectsDto;
import com.gs.ftt.dto.mongo.PrivilegeDto;
import com.gs.ftt.dto.mongo.ResourceDto;
import com.gs.ftt.dto.mongo.RolesDto;
import com.gs.ftt.dto.mongo.ScriptTemplateGrant;
import com.gs.ftt.dto.mongo.ScriptTemplateRole;
import com.gs.ftt.dto.mongo.ScriptTemplateUser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Service responsible for parsing script templates and converting them into structured DTOs.
 * This service processes script template code blocks that contain MongoDB database commands such as
 * createUser, createRole, grantRolesToUser, and grantPrivilegesToRole.
 */
@Slf4j
public class ScriptTemplateProcessor {

    // Solo coincide fuera de las cadenas entre comillas dobles (le sigue un numero par de comillas).
    private static final String FUERA_DE_CADENA = "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";

    /**
     * Variant of processTemplateCodeList that lets roles carry privileges while parsing, then
     * rejects them once all templates are read. Each kind (user, role, grant) may come from only
     * one template; a second one of the same kind throws IllegalArgumentException.
     */
    public static ObjectsDto processTemplateCodeList3(List<ScriptTemplateDto> scriptTemplateDtoList) {
        ObjectsDto result = new ObjectsDto();
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown keys in a statement are ignored, and a single value is accepted where a list
        // field is expected, so roles: "r1" reads as ["r1"].
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        boolean getUser = false;
        boolean getRole = false;
        boolean getGrant = false;
        for (ScriptTemplateDto dto : scriptTemplateDtoList) {
            List<String> operations = splitTemplateCode(dto.getTemplateCode());
            try {
                // If a template has no db.createUser, createRole, grantRolesToUser or
                // grantPrivilegesToRole statement, the list is empty and this throws
                // IndexOutOfBoundsException, which the catch below does not convert.
                String firstOp = operations.get(0);
                if (firstOp.startsWith("db.createUser")) {
                    if (!getUser) {
                        ScriptTemplateUser stu = new ScriptTemplateUser();
                        stu.setId(dto.getId());
                        // Every statement in this template is read as a createUser body, whatever
                        // its command.
                        for (String op : operations) {
                            String json = extractJson(op);
                            CreateUserDto createUser = objectMapper.readValue(json, CreateUserDto.class);
                            stu.getCreateUserList().add(createUser);
                        }
                        result.setUsers(stu);
                        getUser = true;
                    } else {
                        throw new IllegalArgumentException("Solo se admite un scripTemplate de user...");
                    }
                } else if (firstOp.startsWith("db.createRole")) {
                    if (!getRole) {
                        ScriptTemplateRole stu = new ScriptTemplateRole();
                        stu.setId(dto.getId());
                        for (String op : operations) {
                            String json = extractJson(op);
                            CreateRoleDto createRole = objectMapper.readValue(json, CreateRoleDto.class);

                            // si tiene un privilegio se va a inicializar en la config object resource el nombre de la bd
                            if (createRole.getPrivileges() != null && !createRole.getPrivileges().isEmpty()) {
                                // This runs before the check after the loop, so the database name
                                // of the first privilege reaches ConfigValues even when that check
                                // later throws.
                                initilizedDBNameForObjects(createRole.getPrivileges().get(0));
                            }

                            stu.getCreateRolesList().add(createRole);
                        }
                        result.setRoles(stu);
                        getRole = true;
                    } else {
                        throw new IllegalArgumentException("Solo se admite un scripTemplate de roles...");
                    }
                } else {
                    // Any template whose first statement is not createUser or createRole ends up
                    // here, so it starts with a grant of either kind.
                    if (!getGrant) {
                        ScriptTemplateGrant stu = new ScriptTemplateGrant();
                        stu.setId(dto.getId());
                        // createUser or createRole statements mixed into a grants template match
                        // neither branch and are dropped without error.
                        for (String op : operations) {
                            if (op.startsWith("db.grantRolesToUser")) {
                                GrantRolesDto grantRoles = parseGrantRolesToUser(op);
                                stu.getCreateGrantList().add(grantRoles);
                            } else if (op.startsWith("db.grantPrivilegesToRole") || op.contains("grantPrivilegesToRole")) {
                                GrantPrivilegesDto grantPrivileges = parseGrantPrivilegesToUser(op);
                                stu.getCreatePrivelegeList().add(grantPrivileges);
                            }
                        }
                        result.setGrants(stu);
                        getGrant = true;
                    } else {
                        throw new IllegalArgumentException("Solo se admite un scripTemplate de grants...");
                    }
                }
            } catch (JsonProcessingException e) {
                // Only Jackson failures from the typed reads are converted here.
                // IllegalArgumentException and the LiquibaseProcessingException from extractJson
                // pass through unchanged.
                throw new LiquibaseProcessingException("Error parsing JSON para id=" + dto.getId(), e);
            }
        }

        // para ver si en un rol esta asociado un privilegio
        StringBuilder sb = new StringBuilder();
        if (result.getRoles() != null) {
            result.getRoles().getCreateRolesList().forEach(role -> {
                if (role.getPrivileges() != null && !role.getPrivileges().isEmpty()) {
                    sb.append(role.getCreateRole()).append(",");
                }
            });
        }

        // Each role with privileges is listed with a trailing comma, for example "r1,r2,", and the
        // whole result is rejected.
        if (!sb.isEmpty()) {
            throw new LiquibaseProcessingException("Los siguientes roles: " + sb + " tienen privilegios que deben estar configurados en los grants,");
        }

        return result;
    }

    /**
     * Processes a list of script templates and maps their contents to respective DTOs.
     *
     * @param scriptTemplateDtoList List of ScriptTemplateDto representing raw script templates.
     * @return ObjectsDto containing parsed users, roles, and grants.
     */
    public static ObjectsDto processTemplateCodeList(List<ScriptTemplateDto> scriptTemplateDtoList) {
        ObjectsDto result = new ObjectsDto();
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

        boolean getUser = false;
        boolean getRole = false;
        boolean getGrant = false;
        // Templates are handled in list order. The first of each kind is kept, and a second of the
        // same kind throws IllegalArgumentException.
        for (ScriptTemplateDto dto : scriptTemplateDtoList) {
            List<String> operations = splitTemplateCode(dto.getTemplateCode());
            try {
                // asume que el primer elemento indica el tipo de operación
                String firstOp = operations.get(0);
                if (firstOp.startsWith("db.createUser")) {
                    if (!getUser) {
                        ScriptTemplateUser stu = new ScriptTemplateUser();
                        stu.setId(dto.getId());
                        for (String op : operations) {
                            String json = extractJson(op);
                            CreateUserDto createUser = objectMapper.readValue(json, CreateUserDto.class);
                            stu.getCreateUserList().add(createUser);
                        }
                        result.setUsers(stu);
                        getUser = true;
                    } else {
                        throw new IllegalArgumentException("Solo se admite un scriptTemplate de user...");
                    }
                } else if (firstOp.startsWith("db.createRole")) {
                    if (!getRole) {
                        ScriptTemplateRole stu = new ScriptTemplateRole();
                        stu.setId(dto.getId());
                        for (String op : operations) {
                            String json = extractJson(op);
                            CreateRoleDto createRole = objectMapper.readValue(json, CreateRoleDto.class);

                            // Roles must be defined without privileges here; privileges are
                            // granted through db.grantPrivilegesToRole in the grants template.
                            // This exception is not wrapped by the catch below.
                            if (createRole.getPrivileges() != null && !createRole.getPrivileges().isEmpty()) {
                                throw new IllegalArgumentException("El rol " + createRole.getCreateRole() + " no debe contener privilegios en su definición.");
                            }
                            stu.getCreateRolesList().add(createRole);
                        }
                        result.setRoles(stu);
                        getRole = true;
                    } else {
                        throw new IllegalArgumentException("Solo se admite un scriptTemplate de roles...");
                    }
                } else {
                    if (!getGrant) {
                        ScriptTemplateGrant stu = new ScriptTemplateGrant();
                        stu.setId(dto.getId());
                        for (String op : operations) {
                            if (op.startsWith("db.grantRolesToUser")) {
                                GrantRolesDto grantRoles = parseGrantRolesToUser(op);
                                stu.getCreateGrantList().add(grantRoles);
                            } else if (op.startsWith("db.grantPrivilegesToRole")) {
                                GrantPrivilegesDto grantPrivileges = parseGrantPrivilegesToUser(op);
                                stu.getCreatePrivelegeList().add(grantPrivileges);
                            }
                        }
                        result.setGrants(stu);
                        getGrant = true;
                    } else {
                        throw new IllegalArgumentException("Solo se admite un scriptTemplate de grants...");
                    }
                }
            } catch (JsonProcessingException e) {
                throw new LiquibaseProcessingException("Error parsing JSON para id=" + dto.getId(), e);
            }
        }

        return result;
    }

    /**
     * Parses a db.grantPrivilegesToRole command and transforms it into a GrantPrivilegesDto.
     *
     * @param operation A string line that starts with db.grantPrivilegesToRole.
     * @return A GrantPrivilegesDto object populated with role and privilege info.
     * @throws JsonProcessingException Thrown if deserialization fails.
     */
    public static GrantPrivilegesDto parseGrantPrivilegesToUser(String operation) throws JsonProcessingException {
        // This mapper keeps Jackson's defaults, without the two settings used when reading
        // templates.
        ObjectMapper mapper = new ObjectMapper();
        // Obtener el nombre del usuario
        int firstQuote = operation.indexOf("\"");
        // The first double-quoted string is the role name. With no quote at all, both indexes are
        // -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
        int secondQuote = operation.indexOf("\"", firstQuote + 1);
        String user = operation.substring(firstQuote + 1, secondQuote);

        // get privileges list
        int startArray = operation.indexOf("[", secondQuote);
        int endArray = operation.lastIndexOf("]");
        String rawArray = operation.substring(startArray, endArray + 1);
        // Normalizar el JSON: convertir a formato válido para Jackson
        String jsonArray = rawArray
                .replaceAll("([{,]\\s*)resource\\s*:", "$1\"resource\":")
                .replaceAll("([{,]\\s*)db\\s*:", "$1\"db\":")
                .replaceAll("([{,]\\s*)collection\\s*:", "$1\"collection\":")
                .replaceAll("([{,]\\s*)actions\\s*:", "$1\"actions\":");

        // Only resource, db, collection and actions are quoted, and only directly after '{' or
        // ','. Any other bare key or single-quoted value makes readValue throw. Example:
        // [{resource: {db: "d", collection: "c"}, actions: ["find"]}] becomes [{"resource": {"db":
        // "d", "collection": "c"}, "actions": ["find"]}].
        List<PrivilegeDto> privileges = mapper.readValue(jsonArray, new TypeReference<List<PrivilegeDto>>() {
        });

        GrantPrivilegesDto dto = new GrantPrivilegesDto();
        dto.setGrantPrivilegesToRole(user);
        dto.setPrivileges(privileges);
        // The full grant statement, as given, is kept as the rollback command.
        dto.setRollbackCommand(operation);
        return dto;
    }

    /**
     * Extracts and normalizes JSON content from a script operation string.
     *
     * @param operation Full db.xxx(...) operation string.
     * @return Normalized JSON string.
     * @throws LiquibaseProcessingException If JSON is invalid or malformed.
     */
    private static String extractJson(String operation) {
        // Expresión regular que busca la primera estructura JSON delimitada por llaves.
        String regex = "\\((\\{.*?})\\);";
        // Lazy match from the first "({" to the first "}" followed by ");". Only a call with a
        // single object argument matches; a call like grantRolesToUser("u", [...]) does not.
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(operation);
        if (matcher.find()) {
            String rawJson = matcher.group(1);
            // Normaliza el JSON (por ejemplo, convierte a comillas dobles, elimina espacios en blanco, etc.)
            String normalizedJson = normalizeJson(rawJson);
            // Verifica que el JSON resultante es válido antes de continuar.
            if (!isValidJson(normalizedJson)) {
                throw new LiquibaseProcessingException("Normalized JSON is invalid: " + normalizedJson);
            }
            return normalizedJson;
        } else {
            throw new LiquibaseProcessingException("Invalid JSON format in operation: " + operation);
        }
    }

    /**
     * Splits a raw script templateCode block into individual MongoDB operation statements.
     *
     * @param templateCode The full templateCode block.
     * @return A list of statements (e.g., db.createUser(...), db.grantRolesToUser(...)).
     */
    private static List<String> splitTemplateCode(String templateCode) {
        // Expresión regular que captura cada sentencia db.<operación>({...});
        String regex = "db\\.(createUser|createRole|grantRolesToUser|grantPrivilegesToRole)\\((.*?)\\);";
        // Habilita el flag DOTALL para que "." abarque saltos de línea.
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        // The lazy "(.*?)\);" ends each statement at its first ");", so that sequence inside a
        // quoted value cuts the statement short. Text between statements is ignored, statements
        // inside script comments are still matched, and no match gives an empty list.
        Matcher matcher = pattern.matcher(templateCode);

        List<String> operations = new ArrayList<>();
        while (matcher.find()) {
            operations.add(matcher.group());
        }
        return operations;
    }

    /**
     * Normalizes the JSON-like input string by:
     * - Wrapping keys in quotes.
     * - Removing extra spaces.
     * - Converting single quotes to double quotes.
     *
     * @param rawJson The original JSON fragment as a string.
     * @return The normalized JSON string.
     */
    private static String normalizeJson(String rawJson) {
        // rawJson puede tener un formato JSON "suelto" (por ejemplo, keys sin comillas, usando comillas simples, espacios extra, etc.)
        // Se deben realizar varias transformaciones.
        // Convierte key: "value" a "key": "value"
        rawJson = rawJson.replaceAll("(?<=\\{|,)\\s*([a-zA-Z0-9_]+)\\s*:" + FUERA_DE_CADENA, "\"$1\":");
        // Elimina espacios en blanco redundantes después de los dos puntos.
        rawJson = rawJson.replaceAll(":\\s+" + FUERA_DE_CADENA, ":");
        // Elimina espacios adicionales después de comas.
        rawJson = rawJson.replaceAll(",\\s+" + FUERA_DE_CADENA, ",");
        // Asegura que el cierre de llave tenga el formado adecuado.
        rawJson = rawJson.replaceAll("\\s+}" + FUERA_DE_CADENA, "}");
        // Si se usaron comillas simples, puede reemplazarse por comillas dobles.
        rawJson = rawJson.replaceAll("'" + FUERA_DE_CADENA, "\"");
        // Elimina saltos de línea que puedan estar presentes.
        rawJson = rawJson.replaceAll("\n", "").replaceAll("\r", "").trim();
        // Example: {user: 'app', pwd: "x"} becomes {"user":"app","pwd":"x"}. Quoting keys first
        // adds quotes in pairs, so the even-count check in FUERA_DE_CADENA still holds for the
        // later steps. Line breaks are removed everywhere, including inside quoted values.
        return rawJson;
    }

    /**
     * Validates whether the given string is a valid JSON.
     *
     * @param json The JSON string to validate.
     * @return True if valid, false otherwise.
     */
    private static boolean isValidJson(String json) {
        // Any Jackson parse error maps to false; extractJson then throws with the normalized text.
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.readTree(json);
            return true;
        } catch (JsonProcessingException e) {
            return false;
        }
    }


    /**
     * Parses a db.grantRolesToUser command and transforms it into a GrantRolesDto.
     *
     * @param operation A string line that starts with db.grantRolesToUser.
     * @return A GrantRolesDto object populated with user, roles, and rollback command.
     */
    private static GrantRolesDto parseGrantRolesToUser(String operation) {
        // Expresión regular para capturar usuario y contenido del arreglo
        String regex = "db\\.grantRolesToUser\\(\"(.*?)\",\\s*\\[(.*?)\\]\\s*\\);";
        // The statement must give the user as a double-quoted string, then a comma and a bracketed
        // array directly before ");"; anything else throws "Invalid GrantRolesToUser format".
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(operation);

        if (matcher.find()) {
            String user = matcher.group(1);
            String rolesRaw = matcher.group(2);

            // Extraer el nombre de la base de datos directamente desde la configuración
            String dbName = ConfigValues.LB_PROPERTY_DBNAME;

            // Convertir la cadena de roles en formato JSON array
            String rolesJsonArray = "[" + rolesRaw + "]";

            // Convertir comillas simples a dobles para que sea JSON válido
            rolesJsonArray = rolesJsonArray.replaceAll("'", "\"").trim();

            try {
                // El contenido esperado es una lista de strings con los nombres de los roles
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

                // Roles must be plain names. Example: ['r1', "r2"] gives r1 and r2. Single quotes
                // anywhere in the array, even inside a name, become double quotes. An object entry
                // such as {role: ..., db: ...} cannot be read as a String and ends in
                // LiquibaseProcessingException.
                List<String> roleNames = objectMapper.readValue(rolesJsonArray, new TypeReference<List<String>>() {
                });

                // Convertir cada string a RolesDto con el campo 'db' desde la configuración
                List<RolesDto> rolesList = new ArrayList<>();
                for (String roleName : roleNames) {
                    RolesDto roleDto = new RolesDto();
                    roleDto.setRole(roleName);
                    // Every role gets the database from ConfigValues.LB_PROPERTY_DBNAME, never one
                    // written in the statement.
                    roleDto.setDb(dbName);
                    rolesList.add(roleDto);
                }

                // Armar el DTO completo con rollbackCommand
                GrantRolesDto grantRolesDto = new GrantRolesDto();
                grantRolesDto.setGrantRolesToUser(user);
                grantRolesDto.setRoles(rolesList);
                grantRolesDto.setRollbackCommand(operation); // Comando original guardado como rollback

                return grantRolesDto;

            } catch (JsonProcessingException e) {
                throw new LiquibaseProcessingException("Error parsing GrantRolesToUser roles JSON: " + rolesJsonArray, e);
            }

        } else {
            throw new LiquibaseProcessingException("Invalid GrantRolesToUser format: " + operation);
        }
    }

    /**
     * Initializes the database name used for ResourceDto objects from the given resource.
     *
     * @param resourceDto A sample ResourceDto object to extract the database name from.
     */
    private static void initilizedDBNameForObjects(ResourceDto resourceDto) {
        // Called only from processTemplateCodeList3, once for each role with privileges, with that
        // role's first privilege.
        String bdName = resourceDto.getDb();
        ConfigValues.initializeDBNameForObjects(bdName);
    }

}
