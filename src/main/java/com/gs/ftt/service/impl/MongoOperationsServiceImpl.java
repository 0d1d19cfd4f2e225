package com.gs.ftt.service.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dto.mongo.CreateRoleDto;
import com.gs.ftt.dto.mongo.CreateUserDto;
import com.gs.ftt.dto.mongo.GrantRolesDto;
import com.gs.ftt.dto.mongo.Resource;
import com.gs.ftt.service.IOperationsService;
import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;
import org.springframework.stereotype.Service;

/**
 * Implementacion de {@link IOperationsService} para MongoDB usando el driver sincrono.
 * Ejecuta los comandos de administracion (usersInfo, rolesInfo, createUser, createRole,
 * dropUser, dropRole, grantRolesToUser) sobre la base de datos
 * {@link ConfigValues#LB_PROPERTY_DBNAME}, abriendo un MongoClient de vida corta
 * por operacion con la cadena de conexion {@link ConfigValues#URL_FULL_DB}.
 */
@Slf4j
@Service
public class MongoOperationsServiceImpl implements IOperationsService {

    /**
     * Converting into a LinkedHashMap keeps the DTO's field order.
     */
    private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE = new TypeReference<>() {
    };

    private final ObjectMapper objectMapper;

    public MongoOperationsServiceImpl() {
        // NON_NULL drops null DTO fields, so absent values are left out of the commands instead of
        // being sent as null.
        this.objectMapper = new ObjectMapper()
                .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Obtiene los nombres de los usuarios de la base de datos por medio de {@code usersInfo: 1}.
     *
     * @return nombres de los usuarios.
     */
    @Override
    public List<String> getUserAllUserNames() {
        log.info("Consultando los usuarios de la base de datos [{}]", ConfigValues.LB_PROPERTY_DBNAME);
        // usersInfo: 1 lists the users of the configured database.
        Document response = runCommand(new Document("usersInfo", 1), "consultar usuarios");
        List<String> names = extractNames(response, "users", "user");
        log.info("Usuarios encontrados: {}", names);
        return names;
    }

    /**
     * Obtiene los nombres de los roles definidos por el usuario por medio de {@code rolesInfo: 1}.
     *
     * @return nombres de los roles.
     */
    @Override
    public List<String> getUserAllRoleNames() {
        log.info("Consultando los roles de la base de datos [{}]", ConfigValues.LB_PROPERTY_DBNAME);
        // rolesInfo: 1 lists the user-defined roles of the configured database, not the built-in
        // ones.
        Document response = runCommand(new Document("rolesInfo", 1), "consultar roles");
        List<String> names = extractNames(response, "roles", "role");
        log.info("Roles encontrados: {}", names);
        return names;
    }

    /**
     * Elimina cada usuario indicado por medio de {@code dropUser}.
     *
     * @param users usuarios a eliminar.
     */
    @Override
    public void dropUser(List<CreateUserDto> users) {
        for (CreateUserDto user : users) {
            log.info("Eliminando usuario [{}]", user.getCreateUser());
            // One command per user. A failure stops the loop, and users already dropped stay
            // dropped. dropRole behaves the same way.
            runCommand(new Document("dropUser", user.getCreateUser()),
                    "eliminar el usuario " + user.getCreateUser());
            log.info("Usuario [{}] eliminado correctamente.", user.getCreateUser());
        }
    }

    /**
     * Elimina cada rol indicado por medio de {@code dropRole}.
     *
     * @param roles roles a eliminar.
     */
    @Override
    public void dropRole(List<CreateRoleDto> roles) {
        for (CreateRoleDto role : roles) {
            log.info("Eliminando rol [{}]", role.getCreateRole());
            runCommand(new Document("dropRole", role.getCreateRole()),
                    "eliminar el rol " + role.getCreateRole());
            log.info("Rol [{}] eliminado correctamente.", role.getCreateRole());
        }
    }

    /**
     * Crea cada usuario indicado por medio de {@code createUser} (user, pwd, roles).
     * Los roles sin base de datos se asignan a {@link ConfigValues#LB_PROPERTY_DBNAME}.
     *
     * @param users usuarios a crear.
     */
    @Override
    public void createUser(List<CreateUserDto> users) {
        for (CreateUserDto user : users) {
            Map<String, Object> fields = toMap(user);
            // The "user" field becomes the createUser value and is removed so it is not copied
            // again. The rest is copied as is, then roles is replaced by normalized documents.
            Document command = new Document("createUser", fields.remove("user"));
            command.putAll(fields);
            command.put("roles", toRoles(fields.get("roles")));
            log.info("Creando usuario [{}] con roles {}", user.getCreateUser(), command.get("roles"));
            runCommand(command, "crear el usuario " + user.getCreateUser());
            log.info("Usuario [{}] creado correctamente.", user.getCreateUser());
        }
    }

    /**
     * Crea cada rol indicado por medio de {@code createRole} (role, privileges, roles).
     *
     * @param roles roles a crear.
     */
    @Override
    public void createRole(List<CreateRoleDto> roles) {
        for (CreateRoleDto role : roles) {
            Map<String, Object> fields = toMap(role);
            // Only privileges and roles are taken from the DTO; any other field is not sent.
            Document command = new Document("createRole", fields.remove("role"));
            command.put("privileges", toPrivileges(fields.get("privileges")));
            command.put("roles", toRoles(fields.get("roles")));
            log.info("Creando rol [{}] con privilegios {} y roles {}", role.getCreateRole(),
                    command.get("privileges"), command.get("roles"));
            runCommand(command, "crear el rol " + role.getCreateRole());
            log.info("Rol [{}] creado correctamente.", role.getCreateRole());
        }
    }

    /**
     * Otorga los roles a cada usuario indicado por medio de {@code grantRolesToUser}.
     *
     * @param grants grants a aplicar.
     */
    @Override
    public void applyRole(List<GrantRolesDto> grants) {
        for (GrantRolesDto grant : grants) {
            Map<String, Object> fields = toMap(grant);
            List<Document> grantRoles = toRoles(fields.get("roles"));
            // A grant with no usable roles is skipped with a warning and sends no command.
            if (grantRoles.isEmpty()) {
                log.warn("El grant para el usuario [{}] no tiene roles, se omite.", grant.getGrantRolesToUser());
                continue;
            }
            // The user name is read from the serialized grantRolesToUser field.
            Document command = new Document("grantRolesToUser", fields.get("grantRolesToUser"));
            command.put("roles", grantRoles);
            log.info("Otorgando roles {} al usuario [{}]", grantRoles, grant.getGrantRolesToUser());
            runCommand(command, "otorgar roles al usuario " + grant.getGrantRolesToUser());
            log.info("Roles otorgados correctamente al usuario [{}].", grant.getGrantRolesToUser());
        }
    }

    /**
     * Ejecuta un comando sobre la base de datos configurada con un MongoClient de vida corta.
     *
     * @param command   comando a ejecutar.
     * @param operation descripcion de la operacion para los mensajes de error.
     * @return respuesta del servidor.
     */
    private Document runCommand(Document command, String operation) {
        // Opens a new client for each command and closes it on return. Only MongoException is
        // wrapped; other runtime errors pass through unchanged.
        try (MongoClient client = MongoClients.create(ConfigValues.URL_FULL_DB)) {
            MongoDatabase database = client.getDatabase(ConfigValues.LB_PROPERTY_DBNAME);
            return database.runCommand(command);
        } catch (MongoException e) {
            throw new LiquibaseProcessingException("Error al " + operation + ": " + e.getMessage(), e);
        }
    }

    private List<String> extractNames(Document response, String listKey, String nameKey) {
        List<String> names = new ArrayList<>();
        // A missing list gives an empty result, and entries without the name key are skipped.
        List<Document> entries = response.getList(listKey, Document.class);
        if (entries != null) {
            for (Document entry : entries) {
                Object name = entry.get(nameKey);
                if (name != null) {
                    names.add(name.toString());
                }
            }
        }
        return names;
    }

    private Map<String, Object> toMap(Object dto) {
        // Keys follow the DTO's Jackson property names, which the command builders look up.
        return objectMapper.convertValue(dto, MAP_TYPE);
    }

    /**
     * Convierte la lista de roles serializada ([{role, db}]) a documentos,
     * asignando {@link ConfigValues#LB_PROPERTY_DBNAME} a los roles sin base de datos.
     */
    private List<Document> toRoles(Object rawRoles) {
        List<Document> roles = new ArrayList<>();
        // Items may be {role, db} maps or plain names. A plain "readWrite" becomes {role:
        // "readWrite", db: LB_PROPERTY_DBNAME}. Null items are skipped, and a value that is not a
        // list gives an empty list.
        if (rawRoles instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    Object db = map.get("db");
                    roles.add(new Document("role", map.get("role"))
                            .append("db", db != null ? db : ConfigValues.LB_PROPERTY_DBNAME));
                } else if (item != null) {
                    roles.add(new Document("role", item.toString()).append("db", ConfigValues.LB_PROPERTY_DBNAME));
                }
            }
        }
        return roles;
    }

    /**
     * Convierte la lista de privilegios serializada ([{db, collection}]) a documentos
     * con la forma {resource: {db, collection}, actions: [...]}.
     */
    private List<Document> toPrivileges(Object rawPrivileges) {
        // A missing db falls back to the configured database, while a missing collection stays
        // null. Items that are not maps are dropped, and actions that are not a list become an
        // empty list.
        List<Document> privileges = new ArrayList<>();
        if (rawPrivileges instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    Object db = map.get("db");
                    Object collection = map.get("collection");
                    Resource resource = new Resource(db != null ? db.toString() : ConfigValues.LB_PROPERTY_DBNAME,
                            collection != null ? collection.toString() : null);
                    Object actions = map.get("actions");
                    // The resource goes through its own JSON form and is parsed back into a
                    // Document.
                    privileges.add(new Document("resource", Document.parse(resource.toJson()))
                            .append("actions", actions instanceof List<?> ? actions : new ArrayList<>()));
                }
            }
        }
        return privileges;
    }
}
