/*
 * Builds Liquibase changelog objects in memory. An object changelog always starts with one
 * changeSet that carries a tagDatabase with the given tag, followed by the caller's changeSets in
 * their order; the sequence, user, role and grant variants give the same result as the table one.
 * A master changelog holds only include entries, one per file path.
 */
package com.gs.ftt.processors.xml.factory.impl;

import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.schema.liquibase.core.TagDatabase;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Arma los changelogs: cada archivo inicia con un changeSet que etiqueta la base de datos con el TAG
 * de la HU (de esta forma se puede hacer rollback por tag), seguido de los changeSets del objeto.
 */
@Component
public class DatabaseChangeLogFactory {

    /**
     * Element 0 is the tag changeSet with the given id and author; the caller's list is appended
     * after it unchanged, so an empty list yields a changelog with the tag changeSet alone.
     */
    public DatabaseChangeLog databaseChangeLogTables(String author, String changeSetId, String tag,
                                                     List<DatabaseChangeLog.ChangeSet> changeSets) {
        DatabaseChangeLog databaseChangeLog = new DatabaseChangeLog();
        DatabaseChangeLog.ChangeSet tagChangeSet = new DatabaseChangeLog.ChangeSet();
        tagChangeSet.setId(changeSetId);
        tagChangeSet.setAuthor(author);
        TagDatabase tagDatabase = new TagDatabase();
        tagDatabase.setTag(tag);
        tagChangeSet.setTagDatabase(tagDatabase);
        // The tag changeSet is added before the others so that it comes first in the file, ahead
        // of every change of the object.
        databaseChangeLog.getChangeSetOrIncludeOrIncludeAll().add(tagChangeSet);
        databaseChangeLog.getChangeSetOrIncludeOrIncludeAll().addAll(changeSets);
        return databaseChangeLog;
    }

    public DatabaseChangeLog databaseChangeLogSequence(String author, String changeSetId, String tag,
                                                       List<DatabaseChangeLog.ChangeSet> changeSets) {
        return databaseChangeLogTables(author, changeSetId, tag, changeSets);
    }

    public DatabaseChangeLog databaseChangeLogUsers(String author, String changeSetId, String tag,
                                                    List<DatabaseChangeLog.ChangeSet> changeSets) {
        return databaseChangeLogTables(author, changeSetId, tag, changeSets);
    }

    public DatabaseChangeLog databaseChangeLogRole(String author, String changeSetId, String tag,
                                                   List<DatabaseChangeLog.ChangeSet> changeSets) {
        return databaseChangeLogTables(author, changeSetId, tag, changeSets);
    }

    public DatabaseChangeLog databaseChangeLogGrant(String author, String changeSetId, String tag,
                                                    List<DatabaseChangeLog.ChangeSet> changeSets) {
        return databaseChangeLogTables(author, changeSetId, tag, changeSets);
    }

    /**
     * Starts from no earlier includes, so the master lists only the given paths.
     */
    public DatabaseChangeLog masterChangeLog(Set<String> filesPath) {
        return masterChangeLogAddInclude(new LinkedList<>(), filesPath);
    }

    /**
     * Earlier includes keep their place at the front, and one new Include per path follows in the
     * set's iteration order: a HashSet gives no fixed order, while a LinkedHashSet keeps insertion
     * order.
     */
    public DatabaseChangeLog masterChangeLogAddInclude(List<DatabaseChangeLog.Include> includes, Set<String> filesPath) {
        DatabaseChangeLog databaseChangeLog = new DatabaseChangeLog();
        databaseChangeLog.getChangeSetOrIncludeOrIncludeAll().addAll(includes);
        filesPath.forEach(filePath -> {
            DatabaseChangeLog.Include include = new DatabaseChangeLog.Include();
            include.setFile(filePath);
            databaseChangeLog.getChangeSetOrIncludeOrIncludeAll().add(include);
        });
        return databaseChangeLog;
    }
}
