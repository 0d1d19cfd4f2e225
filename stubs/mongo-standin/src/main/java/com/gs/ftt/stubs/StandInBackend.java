// Stand-in for a MongoDB server used for local runs and tests (not a product part).
// It adds to mongo-java-server's memory backend what Liquibase and our changelogs need:
// a listCollections that honours its filter, collMod, and users and roles kept in memory.
package com.gs.ftt.stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.MongoServerException;
import io.netty.channel.Channel;

public class StandInBackend extends MemoryBackend {

    /** Options that collMod/create may set and that the memory backend forgets. Not enforced. */
    private static final List<String> KEPT_OPTIONS = List.of("validator", "validationLevel", "validationAction");

    /** Roles MongoDB ships with; they may be granted without being created. */
    private static final Set<String> BUILTIN_ROLES = Set.of(
        "read", "readWrite", "dbAdmin", "dbOwner", "userAdmin",
        "clusterAdmin", "clusterManager", "clusterMonitor", "hostManager", "backup", "restore",
        "readAnyDatabase", "readWriteAnyDatabase", "userAdminAnyDatabase", "dbAdminAnyDatabase",
        "root", "enableSharding", "__system");

    // Everything below is keyed "db.name", as MongoDB's own _id for users and roles.
    private final Map<String, Document> collectionOptions = new HashMap<>();
    private final Map<String, Document> users = new LinkedHashMap<>();
    private final Map<String, Document> roles = new LinkedHashMap<>();

    /**
     * Error answers are logged here in one line (the library's own handler, silenced in
     * simplelogger.properties, would print a stack trace for each of them).
     */
    @Override
    public Document handleCommand(Channel channel, String db, String command, Document query) {
        try {
            return dispatch(channel, db, command, query);
        } catch (MongoServerException e) {
            MongoStandIn.say("Error en " + command + " (" + db + "): " + e.getMessage());
            throw e;
        } catch (RuntimeException e) {
            MongoStandIn.say("Fallo interno en " + command + " (" + db + "): " + e);
            e.printStackTrace(System.out);
            throw e;
        }
    }

    private Document dispatch(Channel channel, String db, String command, Document query) {
        switch (command) {
            case "listCollections":
                return listCollections(channel, db, command, query);
            case "create": {
                Document answer = super.handleCommand(channel, db, command, query);
                keepOptions(db + "." + query.get(command), query);
                return answer;
            }
            case "collMod":
                return collMod(channel, db, query);
            case "drop": {
                Document answer = super.handleCommand(channel, db, command, query);
                forgetOptions(n -> n.equals(db + "." + query.get(command)));
                return answer;
            }
            case "dropDatabase": {
                Document answer = super.handleCommand(channel, db, command, query);
                forgetOptions(n -> n.startsWith(db + "."));
                return answer;
            }
            case "createUser":
            case "updateUser":
            case "dropUser":
            case "usersInfo":
            case "grantRolesToUser":
            case "revokeRolesFromUser":
            case "createRole":
            case "updateRole":
            case "dropRole":
            case "rolesInfo":
            case "grantRolesToRole":
            case "revokeRolesFromRole":
            case "grantPrivilegesToRole":
            case "revokePrivilegesFromRole":
                return userCommand(db, command, query);
            default:
                return super.handleCommand(channel, db, command, query);
        }
    }

    // ---- collections -------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private Document listCollections(Channel channel, String db, String command, Document query) {
        Document answer = super.handleCommand(channel, db, command, query);
        Document cursor = (Document) answer.get("cursor");
        Document filter = query.get("filter") instanceof Document f ? f : new Document();
        List<Document> kept = new ArrayList<>();
        for (Document collection : (List<Document>) cursor.get("firstBatch")) {
            Document options = optionsOf(db + "." + collection.get("name"));
            if (options != null) {
                ((Document) collection.get("options")).putAll(options);
            }
            if (new DefaultQueryMatcher().matches(collection, filter)) {
                kept.add(collection);
            }
        }
        cursor.put("firstBatch", kept);
        return answer;
    }

    private Document collMod(Channel channel, String db, Document query) {
        String name = String.valueOf(query.get("collMod"));
        if (!collectionExists(channel, db, name)) {
            throw new MongoServerError(26, "NamespaceNotFound", "ns does not exist: " + db + "." + name);
        }
        // Only validator, validationLevel and validationAction are kept. Any other collMod option
        // is dropped and still answered ok, unlike MongoDB, which applies or rejects it.
        keepOptions(db + "." + name, query);
        MongoStandIn.say("collMod " + db + "." + name + ": guardadas (no se aplican) " + optionsOf(db + "." + name).keySet());
        return ok();
    }

    @SuppressWarnings("unchecked")
    private boolean collectionExists(Channel channel, String db, String name) {
        Document query = new Document("listCollections", 1).append("filter", new Document("name", name));
        Document cursor = (Document) listCollections(channel, db, "listCollections", query).get("cursor");
        return !((List<Document>) cursor.get("firstBatch")).isEmpty();
    }

    private synchronized void keepOptions(String namespace, Document query) {
        Document options = collectionOptions.computeIfAbsent(namespace, n -> new Document());
        for (String option : KEPT_OPTIONS) {
            if (query.containsKey(option)) {
                options.put(option, query.get(option));
            }
        }
    }

    private synchronized Document optionsOf(String namespace) {
        Document options = collectionOptions.get(namespace);
        return options == null ? null : options.cloneDeeply();
    }

    private synchronized void forgetOptions(Predicate<String> namespaces) {
        collectionOptions.keySet().removeIf(namespaces);
    }

    // ---- users and roles ---------------------------------------------------------------------

    private synchronized Document userCommand(String db, String command, Document query) {
        Object arg = query.get(command);
        switch (command) {
            case "createUser": {
                String id = db + "." + arg;
                if (users.containsKey(id)) {
                    throw new MongoServerError(51003, "Location51003", "User \"" + arg + "@" + db + "\" already exists");
                }
                if (!query.containsKey("pwd") && !db.equals("$external")) {
                    throw badValue("Must provide a 'pwd' field for all user documents, except those with '$external' as the user's source db");
                }
                if (!(query.get("roles") instanceof List)) {
                    throw badValue("\"createUser\" command requires a \"roles\" array");
                }
                Document user = new Document("_id", id).append("user", arg).append("db", db)
                    .append("roles", roleRefs(db, query.get("roles")));
                user.putIfNotNull("customData", query.get("customData"));
                // The mechanisms are always these two in this stub, whatever the command asks, and
                // the checked pwd is never stored. MongoDB honours a mechanisms field and keeps
                // the user's credentials.
                user.put("mechanisms", List.of("SCRAM-SHA-1", "SCRAM-SHA-256"));
                users.put(id, user);
                MongoStandIn.say("Usuario creado: " + id);
                return ok();
            }
            case "updateUser": {
                Document user = user(db, arg);
                // An update giving only pwd passes this check but changes nothing here, since no
                // password is kept; in MongoDB it resets the user's credentials.
                if (!query.containsKey("pwd") && !query.containsKey("customData") && !query.containsKey("roles")) {
                    throw badValue("Must specify at least one field to update in updateUser");
                }
                if (query.containsKey("roles")) {
                    user.put("roles", roleRefs(db, query.get("roles")));
                }
                if (query.containsKey("customData")) {
                    user.put("customData", query.get("customData"));
                }
                return ok();
            }
            case "dropUser":
                user(db, arg);
                users.remove(db + "." + arg);
                MongoStandIn.say("Usuario borrado: " + db + "." + arg);
                return ok();
            case "usersInfo":
                return new Document("users", find(users, "user", db, arg, false)).append("ok", 1.0);
            case "grantRolesToUser":
                addRoles(user(db, arg), roleRefs(db, query.get("roles")));
                return ok();
            case "revokeRolesFromUser":
                removeRoles(user(db, arg), roleRefs(db, query.get("roles")));
                return ok();
            case "createRole": {
                String id = db + "." + arg;
                if (roles.containsKey(id) || BUILTIN_ROLES.contains(String.valueOf(arg))) {
                    throw new MongoServerError(51002, "Location51002", "Role \"" + arg + "@" + db + "\" already exists");
                }
                if (!(query.get("privileges") instanceof List) || !(query.get("roles") instanceof List)) {
                    throw badValue("\"createRole\" command requires a \"privileges\" and a \"roles\" array");
                }
                Document role = new Document("_id", id).append("role", arg).append("db", db)
                    .append("roles", roleRefs(db, query.get("roles")))
                    .append("privileges", new ArrayList<>())
                    .append("isBuiltin", false);
                addPrivileges(role, privileges(query.get("privileges")));
                roles.put(id, role);
                MongoStandIn.say("Rol creado: " + id);
                return ok();
            }
            case "updateRole": {
                Document role = role(db, arg);
                if (!query.containsKey("privileges") && !query.containsKey("roles")) {
                    throw badValue("Must specify at least one field to update in updateRole");
                }
                if (query.containsKey("roles")) {
                    role.put("roles", roleRefs(db, query.get("roles")));
                }
                if (query.containsKey("privileges")) {
                    role.put("privileges", new ArrayList<>());
                    addPrivileges(role, privileges(query.get("privileges")));
                }
                return ok();
            }
            case "dropRole": {
                role(db, arg);
                roles.remove(db + "." + arg);
                // As MongoDB does, the dropped role is also taken away from every user and role holding it.
                List<Document> gone = List.of(new Document("role", arg).append("db", db));
                users.values().forEach(u -> removeRoles(u, gone));
                roles.values().forEach(r -> removeRoles(r, gone));
                MongoStandIn.say("Rol borrado: " + db + "." + arg);
                return ok();
            }
            // Only roles created here are searched, so asking for a built-in role such as read
            // returns no entry, unlike MongoDB, which reports built-in roles by name.
            case "rolesInfo":
                return new Document("roles", find(roles, "role", db, arg, Boolean.TRUE.equals(query.get("showPrivileges"))))
                    .append("ok", 1.0);
            case "grantRolesToRole":
                addRoles(role(db, arg), roleRefs(db, query.get("roles")));
                return ok();
            case "revokeRolesFromRole":
                removeRoles(role(db, arg), roleRefs(db, query.get("roles")));
                return ok();
            case "grantPrivilegesToRole":
                addPrivileges(role(db, arg), privileges(query.get("privileges")));
                return ok();
            case "revokePrivilegesFromRole":
                removePrivileges(role(db, arg), privileges(query.get("privileges")));
                return ok();
            default:
                throw new IllegalStateException(command);
        }
    }

    private Document user(String db, Object name) {
        Document user = users.get(db + "." + name);
        if (user == null) {
            throw new MongoServerError(11, "UserNotFound", "Could not find user \"" + name + "\" for db \"" + db + "\"");
        }
        return user;
    }

    private Document role(String db, Object name) {
        Document role = roles.get(db + "." + name);
        if (role == null) {
            throw new MongoServerError(31, "RoleNotFound", "Role \"" + name + "@" + db + "\" not found");
        }
        return role;
    }

    /**
     * The usersInfo/rolesInfo forms: 1 (all of this db), "name", {user|role: name, db: db},
     * {forAllDBs: true} (usersInfo) or an array of names and documents. Unknown names are left out.
     */
    private List<Document> find(Map<String, Document> all, String kind, String db, Object arg, boolean showPrivileges) {
        List<String> ids = new ArrayList<>();
        if (arg instanceof Number) {
            all.keySet().stream().filter(id -> id.startsWith(db + ".")).forEach(ids::add);
        } else if (arg instanceof Document d && Boolean.TRUE.equals(d.get("forAllDBs"))) {
            ids.addAll(all.keySet());
        } else {
            for (Object one : arg instanceof List<?> list ? list : List.of(arg)) {
                ids.add(one instanceof Document d ? d.get("db") + "." + d.get(kind) : db + "." + one);
            }
        }
        List<Document> found = new ArrayList<>();
        for (String id : ids) {
            Document entry = all.get(id);
            if (entry != null) {
                Document copy = entry.cloneDeeply();
                if (!showPrivileges) {
                    copy.remove("privileges");
                }
                found.add(copy);
            }
        }
        return found;
    }

    /** Roles may be given as "name" (same db) or {role, db}; they must be built-in or created first. */
    private List<Document> roleRefs(String db, Object given) {
        if (!(given instanceof List<?> list)) {
            throw badValue("\"roles\" must be an array");
        }
        List<Document> refs = new ArrayList<>();
        for (Object one : list) {
            Document ref = one instanceof Document d
                ? new Document("role", d.get("role")).append("db", d.getOrDefault("db", db))
                : new Document("role", one).append("db", db);
            if (!BUILTIN_ROLES.contains(String.valueOf(ref.get("role")))
                && !roles.containsKey(ref.get("db") + "." + ref.get("role"))) {
                throw new MongoServerError(31, "RoleNotFound", "Could not find role: " + ref.get("role") + "@" + ref.get("db"));
            }
            if (!refs.contains(ref)) {
                refs.add(ref);
            }
        }
        return refs;
    }

    @SuppressWarnings("unchecked")
    private static void addRoles(Document holder, List<Document> more) {
        List<Document> held = (List<Document>) holder.get("roles");
        more.stream().filter(r -> !held.contains(r)).forEach(held::add);
    }

    @SuppressWarnings("unchecked")
    private static void removeRoles(Document holder, List<Document> fewer) {
        ((List<Document>) holder.get("roles")).removeAll(fewer);
    }

    /** Privileges as [{resource: {db, collection} | {cluster: true}, actions: [..]}]. */
    @SuppressWarnings("unchecked")
    private static List<Document> privileges(Object given) {
        if (!(given instanceof List<?> list)) {
            throw badValue("\"privileges\" must be an array");
        }
        List<Document> privileges = new ArrayList<>();
        for (Object one : list) {
            // Action names are not checked here, so any string is accepted, unlike MongoDB, which
            // rejects an unrecognised action.
            if (!(one instanceof Document p) || !(p.get("resource") instanceof Document)
                || !(p.get("actions") instanceof List) || ((List<Object>) p.get("actions")).isEmpty()) {
                throw badValue("A privilege needs a \"resource\" document and a non-empty \"actions\" array: " + one);
            }
            privileges.add(p);
        }
        return privileges;
    }

    /** Actions on a resource already granted are merged into that privilege, as MongoDB does. */
    @SuppressWarnings("unchecked")
    private static void addPrivileges(Document role, List<Document> more) {
        List<Document> held = (List<Document>) role.get("privileges");
        for (Document privilege : more) {
            Document same = held.stream().filter(h -> sameResource(h, privilege)).findFirst().orElse(null);
            if (same == null) {
                same = new Document("resource", privilege.get("resource")).append("actions", new ArrayList<>());
                held.add(same);
            }
            List<Object> actions = (List<Object>) same.get("actions");
            ((Collection<Object>) privilege.get("actions")).stream().filter(a -> !actions.contains(a)).forEach(actions::add);
        }
    }

    @SuppressWarnings("unchecked")
    private static void removePrivileges(Document role, List<Document> fewer) {
        List<Document> held = (List<Document>) role.get("privileges");
        for (Document privilege : fewer) {
            for (Document h : held) {
                if (sameResource(h, privilege)) {
                    ((List<Object>) h.get("actions")).removeAll((Collection<Object>) privilege.get("actions"));
                }
            }
        }
        held.removeIf(h -> ((List<Object>) h.get("actions")).isEmpty());
    }

    /** Resources compare as maps: {db, collection} is the same as {collection, db}. */
    private static boolean sameResource(Document a, Document b) {
        return new HashMap<>((Document) a.get("resource")).equals(new HashMap<>((Document) b.get("resource")));
    }

    private static MongoServerError badValue(String message) {
        return new MongoServerError(2, "BadValue", message);
    }

    private static Document ok() {
        return new Document("ok", 1.0);
    }
}
